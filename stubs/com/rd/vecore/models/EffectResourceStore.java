// Stand-in for the RD SDK EffectResourceStore: data the app attaches to an effect.
package com.rd.vecore.models;

public interface EffectResourceStore {
    void setData(Object data);

    Object getData();
}
