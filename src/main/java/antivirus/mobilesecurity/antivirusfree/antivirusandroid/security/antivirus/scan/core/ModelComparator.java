package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import java.util.Comparator;

class ModelComparator implements Comparator<VirusModel> {

    @Override
    public int compare(VirusModel lh, VirusModel rh) {
        return compareModels(lh, rh);
    }

    /**
     * A higher getType() sorts first, giving 7, 6, 5, 4; equal types compare equal. A null on
     * either side returns -1.
     */
    public int compareModels(VirusModel lh, VirusModel rh) {
        if (lh == null || rh == null) {
            return -1;
        }

        if (lh.getType() > rh.getType()) {
            return -1;
        }

        if (lh.getType() == rh.getType()) {
            return 0;
        }

        return 1;
    }

}
