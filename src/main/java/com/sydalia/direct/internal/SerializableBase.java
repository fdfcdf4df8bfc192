package com.sydalia.direct.internal;

public abstract class SerializableBase {

    /**
     * The int argument is ignored; this only chains to the no-arg constructor.
     */
    public SerializableBase(int x) {
        this();
    }

    public SerializableBase(){

    }
}
