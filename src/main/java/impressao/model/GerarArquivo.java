/*
 * Three choices: no file, file then open, or file only.
 */
package impressao.model;

/**
 * Se o documento é salvo em PDF em vez de impresso, e se o PDF é aberto depois.
 */
public enum GerarArquivo {
    NAO_GERAR,
    GERAR_ABRIR,
    GERAR_NAO_ABRIR
}
