package com.galranex.forms.user.util;

import com.galranex.forms.space.Space;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;

/**
 * Helpers for the themes of users.
 */
public class ThemeUtil {

	/**
	 * Gives the space the user's theme with the given id (a space stores the id of its theme).
	 *
	 * @return true if the user has that theme and it was set; false, leaving the space as it was,
	 *         for a null user or id or an unknown id
	 */
	public static boolean setTheme(User user, Space space, String themeId) {
		if (user == null || space == null || themeId == null)
			return false;
		for (Theme theme : user.getThemes()) {
			if (theme != null && themeId.equals(theme.getId())) {
				space.setTheme(theme);
				return true;
			}
		}
		return false;
	}
}
