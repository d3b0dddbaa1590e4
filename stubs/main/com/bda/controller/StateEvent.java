/* Stand-in for the MOGA controller SDK's state event (the app ignores its contents). */
package com.bda.controller;

public class StateEvent {
}
