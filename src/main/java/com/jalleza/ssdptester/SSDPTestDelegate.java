/*
 * Declares two no-argument callbacks that an implementing class must supply.
 */
package com.jalleza.ssdptester;

interface SSDPTestDelegate {
    void updateScreenState();
    void showScreenText();
}
