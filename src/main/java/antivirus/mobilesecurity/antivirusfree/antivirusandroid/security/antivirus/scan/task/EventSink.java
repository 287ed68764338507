package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task;

/**
 * The meaning of param1, param2 and data depends on the event code.
 */
public interface EventSink {
    /**
     * 对扫描事件的监听器接口
     *
     * @param event 事件类型
     * @param param1 参数一
     * @param param2 参数二
     * @param data 数据
     */
    public void onEvent(int event, int param1, int param2, Object data);
}
