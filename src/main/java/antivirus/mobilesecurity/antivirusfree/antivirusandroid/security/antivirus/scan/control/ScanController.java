package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control;

/**
 * 一次扫描任务的控制类
 *
 */
public interface ScanController {
    /**
     * 判断扫描任务是否取消
     * @return 如果扫描已经取消，则为true，否则返回false
     */
    public boolean isCancelled();

    /**
     * 添加取消监听器
     *
     * @param listener 取消监听器
     * @return 监听器所在位置的索引，listener为null时返回-1
     */
    public int addListener(CancelListener listener);

    /**
     * 移除取消监听器
     *
     * @param listener 取消监听器
     */
    public void removeListener(CancelListener listener);
}
