/*
 * Mutable bean for one downloaded ad file as stored in the database: its position (versao, ordem),
 * source URL, file name, media kind, MIME type and raw bytes.
 */
package administrativo.versaogratuita.model;

/**
 * Propaganda da versão gratuita já baixada, guardada em tbl_versao_gratuita_propaganda. tipoMidia é
 * "VIDEO" ou "IMAGEM", como VersaoGratuitaService o calcula.
 */
public class PropagandaArquivoBanco {
    private int versao;
    private int ordem;
    private String url;
    private String nomeArquivo;
    private String tipoMidia;
    private String contentType;
    /**
     * The array is stored and returned by reference, so later changes a caller makes to it show up
     * in this object.
     */
    private byte[] conteudo;

    public int getVersao() { return versao; }
    public void setVersao(int versao) { this.versao = versao; }
    public int getOrdem() { return ordem; }
    public void setOrdem(int ordem) { this.ordem = ordem; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getNomeArquivo() { return nomeArquivo; }
    public void setNomeArquivo(String nomeArquivo) { this.nomeArquivo = nomeArquivo; }
    public String getTipoMidia() { return tipoMidia; }
    public void setTipoMidia(String tipoMidia) { this.tipoMidia = tipoMidia; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public byte[] getConteudo() { return conteudo; }
    public void setConteudo(byte[] conteudo) { this.conteudo = conteudo; }

    /**
     * The match is exact and case-sensitive: "video" or a null tipoMidia gives false, so anything
     * other than "VIDEO" is treated as non-video.
     */
    public boolean isVideo() { return "VIDEO".equals(tipoMidia); }
}
