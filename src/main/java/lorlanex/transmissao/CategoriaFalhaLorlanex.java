package lorlanex.transmissao;

/**
 * Category carried by each FalhaTecnicaLorlanex, chosen from the HTTP status or exception type.
 */
public enum CategoriaFalhaLorlanex {
    CONFIGURACAO,
    AUTENTICACAO,
    REQUISICAO_INVALIDA,
    INDISPONIBILIDADE,
    TIMEOUT,
    COMUNICACAO,
    RESPOSTA_INVALIDA
}
