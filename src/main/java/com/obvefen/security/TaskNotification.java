package com.obvefen.security;

/**
 * When a user is told about a task assigned to them: never (OFF) or by email at once (NOW).
 * Stored by name in the users table.
 */
public enum TaskNotification {
    OFF,
    NOW
}
