/*
 * Empty package-private class with no members or behaviour.
 */
package com.valvovo.memory.net;

class APP {
}
