/*
 * Renders weaving-module match results as a plain-text report. The report has a summary header, a
 * sorted and column-aligned table, an optional table of auto-included modules, and a recommended
 * weaving= configuration. Counts, auto-included modules and recommendations all come from the full
 * result list and the given WeavingMatcher; matchedOnly narrows only the table rows. Column widths
 * are computed from the rows to be shown before any row is written, so one format string serves
 * the header, every row and the auto-included section.
 */
package valvadex.javahelper.format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import valvadex.javahelper.core.WeavingMatcher;
import valvadex.javahelper.model.MatchResult;
import valvadex.javahelper.model.WeavingModule;

/**
 * 매칭 결과를 테이블 형식으로 포맷팅
 */
public class MatchTableFormatter {

    /**
     * 매칭 결과를 테이블 형식 문자열로 변환
     *
     * @param results 매칭 결과 목록
     * @param matcher WeavingMatcher 인스턴스 (추천 설정 출력용)
     * @param targetName 대상 이름 (파일명 또는 label)
     * @param matchedOnly true이면 MATCHED/VERSION_MISMATCH만, false이면 전체
     * @return 포맷된 문자열
     */
    public String format(List<MatchResult> results, WeavingMatcher matcher,
                         String targetName, boolean matchedOnly) {
        StringBuilder sb = new StringBuilder();

        // 통계
        int total = results.size();
        // total counts every result, while these two tallies count only their own status, whatever
        // matchedOnly is.
        int matched = 0;
        int versionMismatch = 0;
        for (MatchResult r : results) {
            if (r.getStatus() == MatchResult.Status.MATCHED) matched++;
            if (r.getStatus() == MatchResult.Status.VERSION_MISMATCH) versionMismatch++;
        }

        Map<String, String> autoModules = matcher.resolveAutoModules(results);

        // 헤더
        sb.append("=== ValvaDex Weaving Module Matching Result ===\n");
        sb.append("Target: ").append(targetName).append("\n");
        sb.append("Detected Libraries: ").append(total).append("\n");
        sb.append("Matched: ").append(matched).append("\n");
        // The mismatch line appears only when at least one such result exists.
        if (versionMismatch > 0) {
            sb.append("Version Mismatch: ").append(versionMismatch).append("\n");
        }
        sb.append("Auto-included: ").append(autoModules.size()).append("\n\n");

        // 테이블 필터링
        List<MatchResult> display = new ArrayList<MatchResult>();
        for (MatchResult r : results) {
            if (matchedOnly) {
                // With matchedOnly, rows with any other status are left out of the table but still
                // count in the header totals.
                if (r.getStatus() == MatchResult.Status.MATCHED ||
                    r.getStatus() == MatchResult.Status.VERSION_MISMATCH) {
                    display.add(r);
                }
            } else {
                display.add(r);
            }
        }

        // 정렬: 상태 enum 선언 순서대로
        Collections.sort(display, new Comparator<MatchResult>() {
            @Override
            public int compare(MatchResult a, MatchResult b) {
                // Orders by enum declaration position. Collections.sort is stable, so results with
                // equal status keep their input order.
                return a.getStatus().ordinal() - b.getStatus().ordinal();
            }
        });

        // 컬럼 너비 계산
        int wS = "STATUS".length();
        int wL = "DETECTED LIBRARY".length();
        int wV = "VERSION".length();
        int wM = "WEAVING MODULE".length();
        int wG = "GUARANTEED VERSIONS".length();

        for (MatchResult r : display) {
            // Each width starts at its header's length and grows to the longest value among the
            // displayed rows; the auto-included rows are not measured.
            wS = Math.max(wS, r.getStatus().name().length());
            wL = Math.max(wL, r.getLibraryCoord().length());
            wV = Math.max(wV, r.getLibraryVersion().length());
            String mod = r.getWeavingName() != null ? r.getWeavingName() : "-";
            wM = Math.max(wM, mod.length());

            WeavingModule m = r.getMatchedModule();
            if (m != null) {
                String gv = m.getGuaranteedRange();
                wG = Math.max(wG, gv.length());
            }
        }
        // 패딩 추가
        wS += 2; wL += 2; wV += 2; wM += 2;

        // The four padded widths give two spare spaces plus the single separator space, and the
        // last column stays unpadded. %-Ns pads but never truncates. For example, if the widest
        // displayed status is VERSION_MISMATCH (16 characters), wS becomes 18.
        String fmt = "%-" + wS + "s %-" + wL + "s %-" + wV + "s %-" + wM + "s %-" + wG + "s%n";

        sb.append(String.format(fmt, "STATUS", "DETECTED LIBRARY", "VERSION", "WEAVING MODULE", "GUARANTEED VERSIONS"));
        // The rule is as long as the five widths plus the four separator spaces between the
        // columns.
        sb.append(repeat("-", wS + wL + wV + wM + wG + 4)).append("\n");

        // 행 출력
        for (MatchResult r : display) {
            String mod = r.getWeavingName() != null ? r.getWeavingName() : "-";
            WeavingModule m = r.getMatchedModule();
            String gv = m != null ? m.getGuaranteedRange() : "-";

            sb.append(String.format(fmt,
                    r.getStatus().name(),
                    r.getLibraryCoord(),
                    r.getLibraryVersion(),
                    mod,
                    gv
            ));
        }

        // Auto-included 행 출력
        if (!autoModules.isEmpty()) {
            sb.append("\n");
            // Reuses the main table's format and widths. The library column holds the auto module
            // name, the version column holds its parent, and the module column repeats the name.
            sb.append(String.format(fmt, "STATUS", "AUTO-INCLUDED MODULE", "PARENT", "WEAVING MODULE", ""));
            sb.append(repeat("-", wS + wL + wV + wM + wG + 4)).append("\n");

            for (Map.Entry<String, String> e : autoModules.entrySet()) {
                sb.append(String.format(fmt,
                        "AUTO",
                        e.getKey(),
                        e.getValue(),
                        e.getKey(),
                        ""
                ));
            }
        }

        // 추천 설정
        sb.append("\n");
        // The essential value takes precedence. Only when it is empty does the report fall back to
        // resolveWeavingValue, and only in that case can the no-match message appear.
        String essentialValue = matcher.resolveEssentialWeavingValue(results);
        if (!essentialValue.isEmpty()) {
            sb.append("Recommended Configuration:\n");
            sb.append("  [\uD544\uC218] weaving=").append(essentialValue).append("\n");

            Map<String, List<WeavingModule>> additional = matcher.resolveAdditionalByCategory(results);
            if (!additional.isEmpty()) {
                sb.append("\n  [\uCD94\uCC9C] Additional modules (add to weaving= as needed):\n");
                for (Map.Entry<String, List<WeavingModule>> entry : additional.entrySet()) {
                    // Each category prints on one line with its module names comma-separated; for
                    // example, modules a and b print as "a, b".
                    sb.append("    ").append(entry.getKey()).append(": ");
                    StringBuilder names = new StringBuilder();
                    for (WeavingModule m : entry.getValue()) {
                        if (names.length() > 0) names.append(", ");
                        names.append(m.getName());
                    }
                    sb.append(names).append("\n");
                }
            }
        } else {
            String weavingValue = matcher.resolveWeavingValue(results);
            if (!weavingValue.isEmpty()) {
                sb.append("Recommended Configuration:\n");
                sb.append("  weaving=").append(weavingValue).append("\n");
            } else {
                sb.append("No matching weaving modules found.\n");
            }
        }

        return sb.toString();
    }

    /**
     * Builds count copies of s; a count of zero or less gives an empty string.
     */
    private String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
