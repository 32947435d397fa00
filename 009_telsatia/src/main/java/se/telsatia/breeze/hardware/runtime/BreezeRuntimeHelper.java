/*
 * Locates a Breeze Runtime executable or library for tests by probing a fixed list of candidate
 * paths in order, and tells whether a host name refers to this machine.
 */
package se.telsatia.breeze.hardware.runtime;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.apache.commons.lang3.SystemUtils;

import lombok.SneakyThrows;

public class BreezeRuntimeHelper {

	public static File getBreezeRuntimePathForTest() {
		return getBreezeRuntimePathForTest(false);
	}

	@SneakyThrows
	public static File getBreezeRuntimePathForTest( boolean isRelease ) {
		// The first candidate that exists wins; the RUNTIME_PATH entry is null when that variable
		// is unset and is skipped. If none is found, the checked FileNotFoundException is thrown
		// without being declared, via SneakyThrows.
		for ( String path : getPaths(isRelease) ) {
			if ( path != null ) {
				File file = new File( path );
				if ( file.exists() ) {
					return file;
				}
			}
		}
		throw new FileNotFoundException( "Cannot find BreezeRuntime path" );
	}

	private static String[] getPaths( boolean isRelease ) {
		String appPath = getAppPath(isRelease);
		String home = System.getProperty("user.home");
		String path = System.getenv("RUNTIME_PATH");
		if (path != null) {
			path += "/BreezeRuntime";
			if( SystemUtils.IS_OS_WINDOWS ) {
				path += ".exe";
			}
		}
		String[] paths = {
			path,
			home + "/dev" + appPath + "BreezeRuntime.exe",
			"C:/Dev" + appPath + "BreezeRuntime.exe",
			"C:/Telsatia" + appPath + "BreezeRuntime.exe",
			"D:/Telsatia" + appPath + "BreezeRuntime.exe",
			home + "/Telsatia" + appPath + "BreezeRuntime.dll",
			home + appPath + "BreezeRuntime",
			home + appPath + "BreezeRuntime.dll",
			"C:/Program Files/Telsatia/Breeze/Runtime/BreezeRuntime.exe",
		};
		return paths;
	}

	/**
	 * Example: on Windows with isRelease true this yields
	 * /breeze-runtime/src/BreezeRuntime/bin/x64/Release/net10.0/, which the candidates place after
	 * a base directory.
	 */
	private static String getAppPath( boolean isRelease ) {
		StringBuilder sb = new StringBuilder();
		sb.append( "/breeze-runtime/src/BreezeRuntime/bin" );
		if( SystemUtils.IS_OS_WINDOWS ) {
			sb.append( "/x64" );
		}
		sb.append(isRelease ? "/Release/net10.0/" : "/Debug/net10.0/" );
		return sb.toString();
	}
	
	/**
	 * Resolving the name may do a DNS lookup; unknown hosts and other errors print a stack trace
	 * and give false, while wildcard, loopback or any address bound to a local interface gives
	 * true.
	 */
	public static boolean isLocalHost( String host ) {
		try {
			InetAddress addr = InetAddress.getByName( host );
			// Check if it's a wildcard or loopback address (127.0.0.1, ::1)
			if ( addr.isAnyLocalAddress() || addr.isLoopbackAddress() ) return true;
			// Check if it belongs to any local network interface
			NetworkInterface netIf = NetworkInterface.getByInetAddress( addr );
			return netIf != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
