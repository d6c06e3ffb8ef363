/*
 * Holds one process-wide lxjlPro, created eagerly under the name "lxjlPro" and returned by
 * getLogicInstance.
 */
package com.briviLio;

public class LogicLib extends lxjlPro {

    private final static LogicLib mSigPro=new LogicLib();

    public static  LogicLib getLogicInstance(){
        return mSigPro;
    }

    private LogicLib() {
        super("lxjlPro");
    }
}
