package com.pelralia.droid.util;

/** Other name of {@link StringUtils}. */
public class StringUtil extends StringUtils {
}
