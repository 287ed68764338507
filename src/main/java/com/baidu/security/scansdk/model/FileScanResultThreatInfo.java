/*
 * Describes one threat found in a file in terms of the LocalScanEngineConstant enums, with rating
 * as a RiskGrade rather than server text. Every field is public and stays null until a caller
 * fills it.
 */
package com.baidu.security.scansdk.model;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.PrivacyType;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;

import java.util.List;

public class FileScanResultThreatInfo {
    public String name;
    public RiskGrade rating;
    public String description;
    public List<PrivacyType> privacies;
    public List<Risk> risks;
}
