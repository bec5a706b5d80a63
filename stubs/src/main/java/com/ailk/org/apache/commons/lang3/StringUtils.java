package com.ailk.org.apache.commons.lang3;

/**
 * Stand-in for the WADE platform's bundled commons-lang3: hands on to org.apache.commons:commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
