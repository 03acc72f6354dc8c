// Stand-in for the RD SDK licence check: always refuses (no key exists here).
package com.rd.auth;

public class RdAuth {
}
