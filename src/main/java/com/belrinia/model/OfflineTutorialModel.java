/*
 * Wraps a list of RPTutorialModel so the whole set can be stored or passed with Java
 * serialization. The list is null until it is set, and serializing works only if every element is
 * itself serializable.
 */
package com.belrinia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class OfflineTutorialModel implements Serializable{

    ArrayList<RPTutorialModel> rpTutorialModelArrayList ;

    public ArrayList<RPTutorialModel> getRpTutorialModelArrayList() {
        return rpTutorialModelArrayList;
    }

    public void setRpTutorialModelArrayList(ArrayList<RPTutorialModel> rpTutorialModelArrayList) {
        this.rpTutorialModelArrayList = rpTutorialModelArrayList;
    }
}
