/*
 * Describes one print request: the target and xml are fixed at construction, while the title and
 * file option can be changed afterwards.
 */
package impressao.model;

import java.util.ArrayList;
import java.util.List;

/**
 * O que imprimir: o alvo, o xml do documento, o título da janela, se gera arquivo e os
 * comprovantes TEF que saem junto.
 */
public class ParametroImpressao {

    private final AlvoImpressao alvoImpressao;
    private final String xml;
    private String titulo;
    /**
     * Defaults to printing without a file until setGerarArquivo is called.
     */
    private GerarArquivo gerarArquivo = GerarArquivo.NAO_GERAR;
    private final List<ComprovanteTef> tefs = new ArrayList<>();

    public ParametroImpressao(AlvoImpressao alvoImpressao, String xml) {
        this.alvoImpressao = alvoImpressao;
        this.xml = xml;
    }

    public AlvoImpressao getAlvoImpressao() {
        return alvoImpressao;
    }

    public String getXml() {
        return xml;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public GerarArquivo getGerarArquivo() {
        return gerarArquivo;
    }

    public void setGerarArquivo(GerarArquivo gerarArquivo) {
        this.gerarArquivo = gerarArquivo;
    }

    /**
     * Returns the internal list itself, never null and never replaced, so TEF receipts are added
     * through this getter.
     */
    public List<ComprovanteTef> getTefs() {
        return tefs;
    }
}
