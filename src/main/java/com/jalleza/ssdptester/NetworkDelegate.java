package com.jalleza.ssdptester;

//=============================================================================================================
// This interface allows a class to receive notification of network changes. The only information given
// from the callback is that it should redetermine the network status. There is no detail given on what
// changed.
//-------------------------------------------------------------------------------------------------------------

interface NetworkDelegate  {

/**
 * Called with no arguments; the receiver has to query the network status again itself.
 */
public void onConnectionNotification();
}
