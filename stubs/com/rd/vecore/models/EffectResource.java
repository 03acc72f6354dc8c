// Stand-in for the RD SDK EffectResource: an effect over a time range.
package com.rd.vecore.models;

public class EffectResource {
}
