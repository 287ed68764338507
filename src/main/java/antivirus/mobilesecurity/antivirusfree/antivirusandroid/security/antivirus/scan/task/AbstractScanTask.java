package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control.ScanController;

/**
 * 一个扫描任务
 *
 */
public abstract class AbstractScanTask {

    /**
     * Events sent before setListener are dropped without notice.
     */
    private EventSink listener;
    /**
     * Subclasses may change this default; ThreadedScanTask sets it to 1.
     */
    private int timeout = 10;

    /**
     * set scan listener
     *
     * @param listener the scan listener
     */
    public void setListener(EventSink listener) {
        this.listener = listener;
    }

    /**
     * do start scan
     *
     * @param controller the scan controller
     */
    public abstract void startScan(ScanController controller);

    /**
     * 分发事件
     *
     * @param event 事件类型
     * @param param1 扩展参数一
     * @param param2 扩展参数二
     * @param data 事件数据
     */
    protected void dispatch(int event, int param1, int param2, Object data) {
        // Dispatching without a listener does nothing, so tasks can run with no sink attached.
        if (null != listener) {
            listener.onEvent(event, param1, param2, data);
        }
    }

    /**
     * 得到引擎的超时
     *
     * @return 引擎的超时
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * 设置引擎的超时
     *
     * @param timeout 引擎超时
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
