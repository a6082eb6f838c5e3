/*
 * Stand-in for the host platform: one data-center account (its id, its number and the tenant it
 * belongs to), as listed by AccountUtils.
 */
package kd.bos.dc.api.model;

public class Account {

    private final String accountId;
    private final String accountNumber;
    private final String tenantId;

    public Account(String accountId, String accountNumber, String tenantId) {
        this.accountId = accountId;
        this.accountNumber = accountNumber;
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getTenantId() {
        return tenantId;
    }
}
