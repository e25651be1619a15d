/*
 * Event object carrying one calc string, set in the constructor and replaceable later.
 */
package com.lorsavo.model;

public class ScaleEvent {

    private String calc;

    public ScaleEvent(String calc){
        this.calc = calc;
    }
    public String getCalc() {
        return calc;
    }

    public void setCalc(String calc) {
        this.calc = calc;
    }
}
