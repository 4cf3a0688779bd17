/*
 * Contract the launcher drives; Guice binds it to StubbySampleApp unless another binding is given.
 */
package com.valraria.client.launcher;

import com.google.inject.ImplementedBy;

import java.awt.Component;

@ImplementedBy(StubbySampleApp.class)
public interface StubbyApp
{

    String appName();

    void start();

    void processCommandLine(String commandLine);

    Component getMainView();

}
