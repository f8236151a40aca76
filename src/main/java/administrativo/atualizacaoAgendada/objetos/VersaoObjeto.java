/*
 * Jackson-bound release description whose "lib" value arrives as a number or as an object with a
 * history. setLibJson routes a number into libVersao and an object into a LibInfo of LibHistorico
 * entries. getLib reads libVersao first and falls back to the highest history version.
 */
package administrativo.atualizacaoAgendada.objetos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Getter
@Setter
public class VersaoObjeto {
    private int versao;
    /**
     * Lombok accessors are suppressed, so JSON reaches this field through setLibJson and reads go
     * through getLib.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private int libVersao;
    private int sql;
    private String version;
    private String file;
    private String sha256;
    private long size;
    private String url;
    private String observacao;
    private boolean mandatory;
    @Setter(AccessLevel.NONE)
    private LibInfo libInfo;

    @JsonIgnore
    public int getLib() {
        // Example: with libVersao 0 and history versions 3, 7 and 5, this returns 7; with no
        // history, it returns 0.
        if (libVersao > 0) {
            return libVersao;
        }
        return ultimaVersaoLib();
    }

    /**
     * Sets libVersao only; libInfo is left as it was.
     */
    @JsonIgnore
    public void setLib(int lib) {
        this.libVersao = lib;
    }

    @JsonIgnore
    public LibInfo getLibInfo() {
        return libInfo;
    }

    // "lib" may arrive either as a plain version number or as an object with a history list
    @JsonProperty("lib")
    public void setLibJson(JsonNode lib) {
        if (lib == null || lib.isNull()) {
            return;
        }
        // A numeric lib sets libVersao and returns, leaving any earlier libInfo in place.
        if (lib.isNumber()) {
            this.libVersao = lib.asInt();
            return;
        }
        // Any non-number node lands here; for a node that is not an object, get returns null,
        // which gives mandatory false and an empty history.
        LibInfo info = new LibInfo();
        JsonNode mandatoryNode = lib.get("mandatory");
        info.setMandatory(mandatoryNode != null && mandatoryNode.asBoolean(false));
        JsonNode history = lib.get("history");
        if (history != null && history.isArray()) {
            for (JsonNode item : history) {
                LibHistorico historico = new LibHistorico();

                JsonNode versionNode = item.get("version");
                JsonNode fileNode = item.get("file");
                JsonNode shaNode = item.get("sha256");
                JsonNode sizeNode = item.get("size");
                JsonNode urlNode = item.get("url");

                // Missing keys become 0 or null for each field rather than failing the whole
                // parse.
                historico.setVersion(versionNode != null ? versionNode.asInt() : 0);
                historico.setFile(fileNode != null ? fileNode.asText(null) : null);
                historico.setSha256(shaNode != null ? shaNode.asText(null) : null);
                historico.setSize(sizeNode != null ? sizeNode.asLong() : 0L);
                historico.setUrl(urlNode != null ? urlNode.asText(null) : null);
                info.getHistory().add(historico);
            }
        }
        // Replaces any earlier LibInfo, while libVersao keeps whatever an earlier numeric lib set.
        this.libInfo = info;
    }

    /**
     * Example: version " 2.1 " yields "2.1"; a blank version with versao 4 yields "4"; with versao
     * 0 or below, an empty string.
     */
    public String versaoSistemaDisponivel() {
        if (version != null && !version.isBlank()) {
            return version.trim();
        }
        return versao > 0 ? String.valueOf(versao) : "";
    }

    /**
     * Returns the live history list, not a copy, so adding to it changes what getLib computes.
     */
    public List<LibHistorico> historicoLib() {
        if (libInfo == null || libInfo.getHistory() == null) {
            return Collections.emptyList();
        }
        return libInfo.getHistory();
    }

    private int ultimaVersaoLib() {
        int ultima = 0;
        for (LibHistorico historico : historicoLib()) {
            ultima = Math.max(ultima, historico.getVersion());
        }
        return ultima;
    }

    @Override
    public String toString() {
        return "VersaoObjeto{versao=" + versao + ", version=" + version + ", file=" + file + ", mandatory=" + mandatory
                + ", observacao=" + observacao + ", lib=" + getLib() + ", sql=" + sql + "}";
    }

    @Getter
    @Setter
    public static class LibInfo {
        private boolean mandatory;
        private final List<LibHistorico> history = new ArrayList<>();
    }

    @Getter
    @Setter
    public static class LibHistorico {
        private int version;
        private String file;
        private String sha256;
        private long size;
        private String url;
    }
}
