/*
 * Fixed vocabularies for scan results: RiskGrade grades a file or app, Risk names kinds of risk,
 * and PrivacyType names kinds of private data. FileScanResult and FileScanResultThreatInfo hold
 * values of these types.
 */
package com.baidu.security.scansdk.localscan;

/**
 * The grades, risks and privacy kinds that scan results are expressed in.
 */
public class LocalScanEngineConstant {

    /**
     * The declaration order runs from SAFE up to MALICIOUS and puts UNKNOWN last, so ranking by
     * ordinal would place UNKNOWN above MALICIOUS.
     */
    public enum RiskGrade {
        SAFE, LOW_RISK, HIGH_RISK, MALICIOUS, UNKNOWN
    }

    public enum Risk {
        PRIVACY, PAYMENT, REMOTE, SPREAD, EXPENSE, SYSTEM, FRAUD, ROGUE
    }

    public enum PrivacyType {
        BOOK_MARK, LOCATION, SMS, AUDIO_VIDEO, CONTACT, CALENDAR, IDENTITY
    }
}
