// Stand-in for the gateway's Synapse AbstractHandler, which no registry serves: the abstract
// base of API handlers, implementing the served Handler interface.
package org.apache.synapse.rest;

public abstract class AbstractHandler implements Handler {
}
