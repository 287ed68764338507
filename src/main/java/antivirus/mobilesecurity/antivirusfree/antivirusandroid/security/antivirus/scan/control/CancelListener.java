package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control;

/**
 * 取消监听器
 *
 */
public interface CancelListener {
    /**
     * 取消时的回调
     */
    public void onCancel();
}
