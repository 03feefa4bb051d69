package com.galranex.forms.ui.util;

/**
 * Representation of a HTTP Range Request.
 */
public class RequestRange {
	private Long start;
	private Long end;
	private Long suffix;
	private boolean valid = false;

	public RequestRange(String rangeStr) {
		rangeStr = rangeStr.trim();
		if (rangeStr.length() == 0) {
			start = 0L;
			valid = true;
			return;
		}

		int pos = rangeStr.indexOf('-');
		if (pos < 0) {
			try {
				start = Long.parseLong(rangeStr);
				validate();
			} catch (NumberFormatException nfe) {
				// not a valid start byte position number
			}
			return;
		}

		boolean parseSuffix = false;
		if (pos == 0) {
			start = 0L;
			parseSuffix = true;
		} else {
			String part = rangeStr.substring(0, pos);
			part = part.trim();
			if (part.length() == 0) {
				parseSuffix = true;
			} else {
				try {
					start = Long.parseLong(part);
				} catch (NumberFormatException nfe) {
					// not a valid start byte position number
					return;
				}
			}
		}
		String remaining = rangeStr.substring(pos + 1).trim();
		if (remaining.length() == 0) {
			// for a range start specified as a suffix, an end without a value is
			// invalid
			if (parseSuffix) {
				return;
			}
			valid = true;
			return;
		}
		Long value = null;
		try {
			value = Long.parseLong(remaining);
		} catch (NumberFormatException nfe) {
			// not a valid end byte position number
			return;
		}
		if (parseSuffix) {
			suffix = value;
		} else {
			end = value;
		}
		validate();
	}

	private void validate() {
		valid = false;
		if (start != null && start < 0) {
			return;
		}
		if (end != null && end < 0) {
			return;
		}
		if (suffix != null && suffix < 0) {
			return;
		}
		if (end != null && start != null && end < start) {
			return;
		}
		valid = true;
	}

	public boolean isSuffix() {
		return suffix != null;
	}

	public boolean isValid() {
		return valid;
	}

	public Long getStart() {
		return start;
	}

	public Long getEnd() {
		return end;
	}

	public Long getSuffix() {
		return suffix;
	}
}
