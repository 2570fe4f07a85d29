package coldfusion.license;

/**
 * detectOperatingSystem maps the os.name prefixes WINDOWS, MAC, LINUX and SUNOS to these; any
 * other system gets none.
 */
public enum OperatingSystem {
	WINDOWS, MACOSX, LINUX, SOLARIS
}
