/*
 * Reads /proc/<pid>/maps, keeps the address ranges of lines ending in framework-res.apk, and
 * writes each range as a hex start and length to /proc/<pid>/reclaim. reclaimMemory drives the
 * flow: it returns early when the reclaim file is absent or no range was found. It logs read and
 * write errors rather than throwing them.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 内存回收工具
 * 
 */
public class MemoryReclaimer {

    /**
     * 地址空间起止映射类
     */
    static class MemBlock {
        /**
         * Parsed from the hex text before the dash; it stays at 0 when parsing fails.
         */
        private long startAddr = 0L;

        private long endAddr = 0L;

        /**
         * Takes the address column of a maps line, such as 7f12a000-7f12c000, and parses both
         * halves as base 16. A null, dash-less or unparsable input leaves endAddr at 0, which
         * parseMapLine treats as invalid.
         */
        MemBlock(String memBlock) {
            if (memBlock == null) {
                return;
            }
            String[] strList = memBlock.split("-");
            if (strList.length != 2) {
                return;
            }
            try {
                startAddr = Long.parseLong(strList[0], 16);
                endAddr = Long.parseLong(strList[1], 16);
            } catch (NumberFormatException e) {
                // endAddr is reset because startAddr may already have parsed before the end half
                // failed.
                endAddr = 0L;
            }
        }
    }

    /**
     * 收集需要回收的内存
     * 
     * @param targetPid 进程号
     * @param memBlocks 地址空间集合
     */
    private static void collectMemBlocks(int targetPid, List<MemBlock> memBlocks) {
        StringBuilder sb = new StringBuilder(32);
        sb.append("/proc/").append(targetPid).append("/maps");
        String fileName = sb.toString();
        File mapsFile = new File(fileName);
        if (!mapsFile.exists()) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(mapsFile);
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            String readLine;
            while ((readLine = bufReader.readLine()) != null) {
                // Only mappings whose line ends with framework-res.apk are collected; every other
                // line is skipped.
                if (!readLine.endsWith("framework-res.apk")) {
                    continue;
                }
                parseMapLine(readLine, memBlocks);
            }
        } /* CHECKSTYLE:OFF */ catch (Exception e) {
            /*CHECKSTYLE:ON*/
            PushLogger.error("read maps error");
        }
    }

    /**
     * 获取一块内存信息
     * 
     * @param memInfo 内存信息
     * @param memBlocks 内存集合
     */
    private static void parseMapLine(String memInfo, List<MemBlock> memBlocks) {
        // The address range is the first space-separated field of a maps line.
        int index = memInfo.indexOf(" ");
        if (index == -1) {
            return;
        }
        String subStr = StringUtils.safeSubstring(memInfo, 0, index);
        MemBlock mb = new MemBlock(subStr);
        // An endAddr of 0 marks a block that MemBlock could not parse.
        if (mb.endAddr == 0L) {
            return;
        }
        memBlocks.add(mb);
    }

    /**
     * 按照进程号回收一段内存
     * 
     * @param targetPid 进程号
     */
    public static void reclaimMemory(int targetPid) {
        StringBuilder sb = new StringBuilder(32);
        sb.append("/proc/").append(targetPid).append("/reclaim");
        String fileName = sb.toString();
        File memInfoFile = new File(fileName);
        // Without the reclaim file, the maps file is not read at all.
        if (!memInfoFile.exists()) {
            return;
        }
        List<MemBlock> memBlocks = new ArrayList<>(4);
        collectMemBlocks(targetPid, memBlocks);
        if (memBlocks.isEmpty()) {
            PushLogger.forceInfoMessage("reclaimMem: memBlocks empty.");
            return;
        }
        try (FileOutputStream fileStream = new FileOutputStream(memInfoFile)) {
            for (MemBlock memBlock : memBlocks) {
                // The builder that produced the file path is reused for each range line.
                sb.setLength(0);
                sb.append("0x").append(Long.toHexString(memBlock.startAddr)).append(" ");
                // The second value is the length, not the end address: for 7f12a000-7f12c000 the
                // text written is 0x7f12a000 0x2000.
                sb.append("0x").append(Long.toHexString(memBlock.endAddr - memBlock.startAddr));
                String startEndMem = sb.toString();
                PushLogger.info(startEndMem);
                // Each range goes out as its own write on the same open stream.
                fileStream.write(startEndMem.getBytes(Charset.defaultCharset()));
            }
        } catch (IOException e) {
            PushLogger.error("reclaimMemBlocks error." + e.getMessage());
        }
        memBlocks.clear();
    }
}
