// Stand-in for the RD SDK EffectResourceStore: marker for the app's own data behind an effect.
package com.rd.vecore.models;

public interface EffectResourceStore {
}
