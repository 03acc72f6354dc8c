// Stand-in for the RD SDK EffectType. The in-tree code relies on the order: SLOW..REVERSE are
// time effects, TREMBLE..SPOTLIGHT are animation effects.
package com.rd.vecore.models;

public enum EffectType {
    NONE, SLOW, REPEAT, REVERSE, TREMBLE, HEARTBEAT, AWAKENE, SPOTLIGHT
}
