/*
 * Pairs one scanned file path with its outcome code, an optional grade, and the threats found in
 * it. Callers read and write the fields directly.
 */
package com.baidu.security.scansdk.model;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;

import java.util.List;

/**
 * The scan result of one file. resultCode is 1 when the file is a threat, 0 when it is safe or unknown.
 */
public class FileScanResult {
    public String path;
    public int resultCode;
    /**
     * The constructor leaves this unset, so it stays null until a caller assigns it.
     */
    public RiskGrade riskGrade;
    public List<FileScanResultThreatInfo> threatInfos;

    public FileScanResult(String path, int resultCode, List<FileScanResultThreatInfo> threatInfos) {
        // The list is stored as given and not copied, so later changes to the caller's list show
        // here.
        this.path = path;
        this.resultCode = resultCode;
        this.threatInfos = threatInfos;
    }

    @Override
    public String toString() {
        return "FileScanResult{path=" + path + ", resultCode=" + resultCode + ", riskGrade=" + riskGrade
                + ", threats=" + (threatInfos == null ? 0 : threatInfos.size()) + "}";
    }
}
