/*
 * Runnable wrapper that lets queryGrsLimited run for one fixed country code through an executor.
 */
package unnamed;

class GrsQueryTask implements Runnable {
    final String countryCode;

    GrsQueryTask(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void run() {
        GrsQueryManager.queryGrsLimited(countryCode);
    }
}
