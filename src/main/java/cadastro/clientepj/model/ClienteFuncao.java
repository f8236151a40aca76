package cadastro.clientepj.model;

/** Define o tipo de operação que será realizada no formulário de cliente. */
public enum ClienteFuncao {

    /** Inserção de um novo cliente. */
    CADASTRAR,

    /** Atualização de um cliente existente. */
    ALTERAR,

    /** Restauração de um registro. */
    RESTAURAR
}
