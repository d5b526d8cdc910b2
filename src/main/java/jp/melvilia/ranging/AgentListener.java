/*
 * Declares four callbacks and is package-private, so only classes in jp.melvilia.ranging can
 * implement or call it.
 */
package jp.melvilia.ranging;

/**
 * What the {@link Scanner} reports to the manager's agent.
 */
interface AgentListener {
    void requestSweep();

    void notifyError(Beacon beacon, int errorCode);

    void notifyRegionEvent(Region region);

    void notifyOnDisplay2();
}
