package welvivio.identidade;

/**
 * Identidade da loja atual dentro do grupo multiloja, como o Welvivio a devolve.
 */
public record MultiLojaIdentidade(String idSistema, Integer idGrupo, String nomeLoja, Integer serialLoja) {
}
