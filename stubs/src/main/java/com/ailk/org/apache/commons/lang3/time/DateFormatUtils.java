package com.ailk.org.apache.commons.lang3.time;

/**
 * Stand-in for the WADE platform's bundled commons-lang3: hands on to org.apache.commons:commons-lang3.
 */
public class DateFormatUtils extends org.apache.commons.lang3.time.DateFormatUtils {
}
