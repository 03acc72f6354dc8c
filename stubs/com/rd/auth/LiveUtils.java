// Stand-in for the RD SDK live-service client: reaches nothing off this machine.
package com.rd.auth;

public class LiveUtils {
}
