package com.calvetor.np2900w.app

import com.calvetor.np2900w.core.BoardInfo
import com.calvetor.np2900w.core.SubnetScanner

private suspend fun scanSubnet(report: (BoardInfo) -> Unit) {
        // Scans the targets from scanTargets and hands each BoardInfo found to report.
        SubnetScanner.scan(Driver.scanTargets(), report)
    }
