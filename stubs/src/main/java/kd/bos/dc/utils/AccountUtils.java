/*
 * Stand-in for the host platform: the accounts of this environment, read from system properties.
 * "accounts" lists them comma-separated as accountId@tenantId (the tenant may be left out and then
 * is the "tenant.id" property, default "default"). When "accounts" is unset or empty there is one
 * account: "account.id" (default "default") in that tenant. An account's number is its id.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        String defaultTenant = System.getProperty("tenant.id", "default");
        List<Account> accounts = new ArrayList<>();
        String spec = System.getProperty("accounts", "");
        for (String item : spec.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            int at = item.indexOf('@');
            if (at < 0) {
                accounts.add(new Account(item, item, defaultTenant));
            } else {
                String tenant = item.substring(at + 1).trim();
                String id = item.substring(0, at).trim();
                accounts.add(new Account(id, id, tenant.isEmpty() ? defaultTenant : tenant));
            }
        }
        if (accounts.isEmpty()) {
            String id = System.getProperty("account.id", "default");
            accounts.add(new Account(id, id, defaultTenant));
        }
        return accounts;
    }
}
