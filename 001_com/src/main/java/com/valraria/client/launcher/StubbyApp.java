package com.valraria.client.launcher;

import java.awt.Component;

/**
 * Application hosted by StubbyLauncher; start() is always called before the first
 * processCommandLine().
 */
public interface StubbyApp
{

    String appName();

    void start();

    void processCommandLine(String commandLine);

    Component getMainView();

}
