// Stand-in for the RD SDK PermutationMode: clips of a scene one after another, or laid together.
package com.rd.vecore.models;

public enum PermutationMode {
    LINEAR_MODE, COMBINATION_MODE
}
