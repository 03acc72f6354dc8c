// Stand-in for the RD SDK Trailer.
package com.rd.vecore.models;

public class Trailer {
}
