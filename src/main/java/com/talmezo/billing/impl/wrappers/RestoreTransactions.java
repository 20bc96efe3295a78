package com.talmezo.billing.impl.wrappers;

/**
 * A request to restore the products bought, handed back with the service's response code.
 */
public class RestoreTransactions {
}
