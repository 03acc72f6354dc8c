// Stand-in for the RD SDK VisualFilterInterface: things that take visual filters.
package com.rd.vecore.models;

import com.rd.vecore.exception.InvalidArgumentException;

import java.util.List;

public interface VisualFilterInterface {
    void changeFilterList(List<VisualFilterConfig> list) throws InvalidArgumentException;

    void changeFilter(int id, float... params) throws InvalidArgumentException;

    void changeFilter(VisualFilterConfig config) throws InvalidArgumentException;
}
