/*
 * Capacitor host activity; it adds nothing to the inherited BridgeActivity behavior.
 */
package app.fenveria.co.za;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
