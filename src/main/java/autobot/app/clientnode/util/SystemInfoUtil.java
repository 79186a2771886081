/*
 * Both methods build a fresh map on each call from one shared OSHI hardware layer created with the
 * component. getSystemInformation gathers fixed facts under keys named like
 * NodeSystemPropertyDTO's fields. getCurrentStats samples usage and blocks for about a second
 * while it measures the CPU. Numbers are stored as decimal strings, with a human-readable twin
 * under a key ending in Str or a separate key where one is given.
 */
package autobot.app.clientnode.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.util.FormatUtil;

/**
 * Reads this machine's hardware facts and current load through OSHI. Values are strings; a fact
 * the machine does not report (no disk, no network interface) is left out of the map.
 */
@Component
public class SystemInfoUtil
{
    /**
     * One SystemInfo per component, and its hardware layer is shared by both methods instead of
     * being rebuilt on each call.
     */
    private final SystemInfo systemInfo = new SystemInfo();
    private final HardwareAbstractionLayer hardware = systemInfo.getHardware();

    public Map<String, String> getSystemInformation()
    {
        // A HashMap keeps no key order, so callers read values by key.
        Map<String, String> info = new HashMap<>();
        ComputerSystem computerSystem = hardware.getComputerSystem();
        info.put("sysModel", computerSystem.getModel());
        info.put("sysOEM", computerSystem.getManufacturer());
        info.put("sysSerial", computerSystem.getSerialNumber());
        info.put("motherBoardSerial", computerSystem.getBaseboard().getSerialNumber());
        // split on "-" of a value like "abcd-ef01" gives "abcd" as the thin id. A UUID without
        // dashes yields the whole string.
        String hardwareUUID = computerSystem.getHardwareUUID();
        info.put("uuidUniqueId", hardwareUUID);
        // the first group of the hardware UUID
        info.put("uuidThinId", hardwareUUID.split("-")[0]);
        info.put("osHostname", systemInfo.getOperatingSystem().getNetworkParams().getHostName());

        CentralProcessor processor = hardware.getProcessor();
        CentralProcessor.ProcessorIdentifier identifier = processor.getProcessorIdentifier();
        info.put("cpuBrand", identifier.getName());
        info.put("cpuManufacturer", identifier.getVendor());
        info.put("cpuProcessorID", identifier.getProcessorID());
        // cpuCores counts logical processors, so a 4-core CPU with two threads per core reports 8
        // here and 4 under cpuPhysicalCores.
        info.put("cpuCores", String.valueOf(processor.getLogicalProcessorCount()));
        info.put("cpuPhysicalCores", String.valueOf(processor.getPhysicalProcessorCount()));
        // cpuProcessors counts physical packages (sockets), not cores.
        info.put("cpuProcessors", String.valueOf(processor.getPhysicalPackageCount()));
        // The vendor-advertised frequency in hertz; cpuMaxSpeed below is the maximum OSHI reports,
        // which can differ from it.
        info.put("cpuSpeed", String.valueOf(identifier.getVendorFreq()));
        info.put("cpuSpeedStr", FormatUtil.formatHertz(identifier.getVendorFreq()));
        info.put("cpuMaxSpeed", String.valueOf(processor.getMaxFreq()));
        info.put("cpuMaxSpeedStr", FormatUtil.formatHertz(processor.getMaxFreq()));

        GlobalMemory memory = hardware.getMemory();
        // memSize is total bytes, and memSizeTotalAvailable is the bytes free at this moment, so
        // the latter changes between calls. The Str twins use binary units such as GiB.
        info.put("memSize", String.valueOf(memory.getTotal()));
        info.put("memSizeStr", FormatUtil.formatBytes(memory.getTotal()));
        info.put("memSizeTotalAvailable", String.valueOf(memory.getAvailable()));
        info.put("memSizeTotalAvailableStr", FormatUtil.formatBytes(memory.getAvailable()));

        // Only the first disk OSHI lists is reported; dskType holds its model string.
        List<HWDiskStore> disks = hardware.getDiskStores();
        // With no disk, the four dsk keys are absent rather than empty.
        if (!disks.isEmpty())
        {
            HWDiskStore disk = disks.get(0);
            info.put("dskType", disk.getModel());
            info.put("dskSerial", disk.getSerial());
            info.put("dskSize", String.valueOf(disk.getSize()));
            info.put("dskSizeStr", FormatUtil.formatBytes(disk.getSize()));
        }

        // The first interface with an IPv4 address wins and break ends the scan. With none,
        // systemIPAddress and the four net keys are absent.
        for (NetworkIF networkIF : hardware.getNetworkIFs())
        {
            if (networkIF.getIPv4addr().length > 0)
            {
                info.put("systemIPAddress", networkIF.getIPv4addr()[0]);
                info.put("netInterface", networkIF.getName());
                info.put("netMacAddress", networkIF.getMacaddr());
                // netSpeedLong is the raw bits per second; netSpeed formats it, such as 1000000000
                // as "1 Gbps".
                info.put("netSpeedLong", String.valueOf(networkIF.getSpeed()));
                info.put("netSpeed", FormatUtil.formatValue(networkIF.getSpeed(), "bps"));
                break;
            }
        }
        return info;
    }

    /**
     * cpuLoad is the percentage of CPU time used over the next second, always with a "." and one
     * decimal; the network figures are the totals sent and received since the machine started.
     */
    public Map<String, String> getCurrentStats()
    {
        Map<String, String> stats = new HashMap<>();
        // getSystemCpuLoad(1000) waits one second and returns a fraction from 0 to 1. The result
        // is rounded to one decimal of a percent, so 0.2347 becomes 234.7, rounds to 235 and
        // divides to 23.5.
        double cpuLoad = Math.round(hardware.getProcessor().getSystemCpuLoad(1000) * 1000) / 10.0;
        stats.put("cpuLoad", String.valueOf(cpuLoad));
        // cpuLoadStr appends a percent sign, so 23.5 gives "23.5%".
        stats.put("cpuLoadStr", cpuLoad + "%");

        GlobalMemory memory = hardware.getMemory();
        // Used memory is total minus available bytes, formatted in binary units.
        stats.put("ramUsage", FormatUtil.formatBytes(memory.getTotal() - memory.getAvailable()));

        long bytesSent = 0;
        long bytesReceived = 0;
        // Summed over every interface OSHI lists, so the figures cover the whole machine, not one
        // connection.
        for (NetworkIF networkIF : hardware.getNetworkIFs())
        {
            bytesSent += networkIF.getBytesSent();
            bytesReceived += networkIF.getBytesRecv();
        }
        stats.put("uploadSize", FormatUtil.formatBytes(bytesSent));
        stats.put("downloadSize", FormatUtil.formatBytes(bytesReceived));
        return stats;
    }
}
