package administrativo.importaDados.importaPf.dao;

import administrativo.excel.objetos.ClientePfObject;
import administrativo.importaDados.welvivio.ImportacaoPessoaOutbox;
import administrativo.importaDados.welvivio.ImportacaoPessoaOutboxDao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Inserts or updates PF clients by cpf in a single transaction. Each row also queues an outbox
 * event, and a row's changes and its event either both stay or both go.
 */
public class ImportaPfDAO {

    private final ImportaPfConnectionProvider connectionProvider;
    private final ImportacaoPessoaOutbox pessoaOutbox;

    public ImportaPfDAO() { // Construtor padrão: conexão com banco e outbox reais.
        // Each save makes a new ConexaoBD and takes its conexao_2. That connection is closed when
        // the save ends.
        this(() -> new ConexaoBD().conexao_2, new ImportacaoPessoaOutboxDao());
    }

    ImportaPfDAO(ImportaPfConnectionProvider connectionProvider) { // Permite trocar a origem de conexão mantendo o outbox padrão.
        this(connectionProvider, new ImportacaoPessoaOutboxDao());
    }

    ImportaPfDAO(ImportaPfConnectionProvider connectionProvider, ImportacaoPessoaOutbox pessoaOutbox) { // Construtor central. Toda instância de ImportaPfDAO precisa conhecer a conexão e o serviço de outbox.
        this.connectionProvider = connectionProvider;
        this.pessoaOutbox = pessoaOutbox;
    }

    /**
     * An empty list commits nothing and returns normally. Rows that fail are undone one by one
     * while the rest are committed. The failures are then reported together as a single
     * SQLException.
     */
    public void salvarClientesPf(ArrayList<ClientePfObject> clientesPf) throws SQLException { // insere ou atualiza cada cliente PF pelo cpf

        int erro = 0; // contador de linhas com erro
        StringBuilder mensagemErro = new StringBuilder(); // acumula mensagens de erro para exibir ao usuário

        // The parameter order must match preencherInsert, with cpf second. Only the insert fills
        // nulls with defaults.
        String insertSql = "" + // query de INSERT de cliente PF novo.
                "insert into tbl_clientepf (" + // inicio do INSERT e da lista de colunas do PF.
                "nome, cpf, nascimento, sexo," + // colunas de identificação.
                "logadouro, numero, complemento," + // colunas de endereço.
                "bairro, cidade, uf," + // colunas de endereço.
                "cep, tel1, tel2, email, obs" + // colunas de contato e observação.
                ")" + // fim da lista de colunas.
                " values (" + // inicio dos parâmetros do insert.
                "coalesce(?, '')," + // nome null vira string vazia.
                "?," + // cpf e chave natural da importação; sem coalesce.
                "coalesce(?::date, '1900-01-01')," + // nascimento null vira 1900-01-01; o driver manda a data sem tipo.
                "coalesce(?, 'M')," + // sexo null vira 'M'.
                "coalesce(?, '')," + // logadouro String null vira string vazia.
                "coalesce(?, '')," + // numero String null vira string vazia.
                "coalesce(?, '')," + // complemento String null vira string vazia.
                "coalesce(?, '')," + // bairro String null vira string vazia.
                "coalesce(?, '')," + // cidade String null vira string vazia.
                "coalesce(?, '')," + // uf String null vira string vazia.
                "coalesce(?, '')," + // cep String null vira string vazia.
                "coalesce(?, '')," + // tel1 String null vira string vazia.
                "coalesce(?, '')," + // tel2 String null vira string vazia.
                "coalesce(?, '')," + // email String null vira string vazia.
                "coalesce(?, '')" + // obs String null vira string vazia.
                ")";

        // The parameter order must match preencherUpdate, with cpf last as parameter 15.
        String updateSql = "" + // Query de UPDATE. O cpf fica no WHERE e não é alterado.
                "update tbl_clientepf set " + // inicio do UPDATE da tabela de cliente PF.
                "nome = coalesce(?, nome)," + // se a planilha trouxer nome null, mantem o nome atual do banco.
                "nascimento = coalesce(?, nascimento)," + // se a planilha trouxer nascimento null, mantem a data atual do banco.
                "sexo = coalesce(?, sexo)," + // sexo null no parâmetro mantem o sexo atual do banco.
                "logadouro = coalesce(?, logadouro)," + // se a planilha trouxer logradouro null, mantem o valor atual do banco.
                "numero = coalesce(?, numero)," + // se a planilha trouxer numero null, mantem o valor atual do banco.
                "complemento = coalesce(?, complemento)," + // se a planilha trouxer complemento null, mantem o valor atual do banco.
                "bairro = coalesce(?, bairro)," + // se a planilha trouxer bairro null, mantem o valor atual do banco.
                "cidade = coalesce(?, cidade)," + // se a planilha trouxer cidade null, mantem o valor atual do banco.
                "uf = coalesce(?, uf)," + // se a planilha trouxer uf null, mantem o valor atual do banco.
                "cep = coalesce(?, cep)," + // se a planilha trouxer cep null, mantem o valor atual do banco.
                "tel1 = coalesce(?, tel1)," + // se a planilha trouxer tel1 null, mantem o valor atual do banco.
                "tel2 = coalesce(?, tel2)," + // se a planilha trouxer tel2 null, mantem o valor atual do banco.
                "email = coalesce(?, email)," + // se a planilha trouxer email null, mantem o valor atual do banco.
                "obs = coalesce(?, obs)" + // se a planilha trouxer observação null, mantem o valor atual do banco.
                " where cpf = ?"; // fim do UPDATE; cpf sem coalesce, porque é chave natural.

        try (Connection cx = connectionProvider.getConnection()) { // Início de try-with-resources; abre conexão que vale apenas para este metodo.

            boolean autoCommitOriginal = cx.getAutoCommit(); // guarda se o banco estava em auto-commit para restaurar depois
            cx.setAutoCommit(false); // desliga auto-commit para tudo entrar em uma unica transacao

            try ( // inicio do try dos PreparedStatements; ambos serao fechados automaticamente ao sair do bloco
                    PreparedStatement psi = cx.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS); // prepara INSERT e pede o ID gerado pelo banco.
                    PreparedStatement psu = cx.prepareStatement(updateSql) // prepara UPDATE para clientes ja existentes.
            ) {

                for (ClientePfObject cliente : clientesPf) { // percorre cada cliente PF montado a partir da planilha

                    // This marks the start of the current row. A failure in the insert, the update
                    // or the outbox call undoes everything done for this row.
                    Savepoint savepoint = cx.setSavepoint(); // cria save point antes de tocar no cliente atual.

                    try { // inicio do try interno que protege apenas a linha atual.

                        // The lookup uses the same uncommitted transaction. If a cpf appears twice
                        // in the sheet, the first row inserts it and the second row updates that
                        // same record and queues ATUALIZADO.
                        Integer idCliente = buscarIdPorCpf(cliente.getCpf(), cx); // verifica se o cpf ja existe na tabela para decidir entre insert e update
                        String tipoEvento; // guarda se o outbox deve registrar criação ou atualização
                        // A null cpf never matches "cpf = ?", so it always takes the insert path.
                        if (idCliente == null) { // se o cpf nao existe, cria cliente novo
                            preencherInsert(psi, cliente); // preenche todos os placeholders do INSERT
                            psi.executeUpdate(); // executa o INSERT
                            idCliente = idGerado(psi, "cliente PF"); // recupera o tbl_clientepf.id_clientepf gerado pelo banco
                            tipoEvento = "NOVO"; // marca o evento no outbox como criação de cliente novo
                        } else { // se ja achou ID no banco para o CPF, atualiza o cliente existente
                            preencherUpdate(psu, cliente); // preenche SETs com regras de valor null e parâmetro final de busca do WHERE
                            psu.executeUpdate(); // executa o UPDATE
                            tipoEvento = "ATUALIZADO"; // marca o evento no outbox como atualizacao de cliente existente
                        } // fim do if/else entre insert e update.

                        // The event shares the transaction, so it exists only if the row is
                        // committed.
                        pessoaOutbox.enfileirarClientePf(cx, idCliente, tipoEvento); // registra o ID e o tipo de evento no outbox, na mesma transação

                        cx.releaseSavepoint(savepoint); // libera o savepoint da linha atual

                    } catch (Exception e) { // se a linha falhar, cai aqui sem matar a transacao inteira

                        // Any exception is caught here, including a missing generated key. If this
                        // rollback fails too, the outer catch undoes the whole transaction.
                        cx.rollback(savepoint); // desfaz somente operacoes parciais feitas na linha atual
                        erro++; // conta a linha com erro
                        mensagemErro.append(e.getMessage()).append("\n"); // guarda a mensagem da falha e quebra de linha
                    } // fim do catch interno por linha.

                } // fim do for; repete para a próxima linha da planilha
                // The commit happens even when some rows failed. Those rows were already rolled
                // back to their savepoints, so only the successful rows are committed.
                cx.commit(); // confirma tudo nesta transacao somente se terminou sem erro fatal

            } catch (Exception e) { // erro grave que nao foi contornado pelo save point da linha

                // This covers failures outside a single row, such as preparing statements or a
                // savepoint or rollback that fails. Nothing from this call is kept.
                cx.rollback(); // desfaz toda a transacao por causa do erro fatal
                throw e; // repassa o erro para a UI exibir a mensagem

            } finally { // bloco que roda sempre, tenha dado erro ou não

                // Restored before the connection is closed by the outer try.
                cx.setAutoCommit(autoCommitOriginal); // restaura o auto-commit para nao mudar o comportamento fora deste DAO

            } // fim do finally.

        } catch (SQLException e) { // erros SQL

            throw e; // repassa a exceção SQL original para a UI tratar.

        } catch (Exception e) { // qualquer outro erro

            // Non-SQL errors are wrapped so callers only have to handle SQLException. The message
            // is kept, so the alert text does not change.
            throw new SQLException(e.getMessage(), e); // transforma em SQLException com a mesma mensagem

        } // fim do catch externo.

        // This runs after the commit, so successful rows are already saved when it throws. Running
        // the same batch again sends those rows through the update path.
        if (erro > 0) { // se alguma linha falhou, avisa a quantidade de erros

            throw new SQLException("Atencao, " + erro + " registros apresentaram erro:\n" + mensagemErro); // lança mensagem para a UI exibir em alerta

        } // fim do if de erro.

    } // fim de salvarClientesPf.

    private void preencherInsert(PreparedStatement ps, ClientePfObject cliente) throws SQLException { // preenche os parâmetros do INSERT usando a ordem exata das colunas

        ps.setString(1, cliente.getNome()); // nome
        ps.setString(2, cliente.getCpf()); // cpf / chave natural da importacao
        ps.setDate(3, cliente.getNascimento()); // nascimento
        ps.setString(4, cliente.getSexo()); // sexo
        ps.setString(5, cliente.getRua()); // logradouro vem do campo rua no objeto
        ps.setString(6, cliente.getNumero()); // número
        ps.setString(7, cliente.getComplemento()); // complemento
        ps.setString(8, cliente.getBairro()); // bairro
        ps.setString(9, cliente.getCidade()); // cidade
        ps.setString(10, cliente.getUf()); // uf
        ps.setString(11, cliente.getCep()); // cep
        ps.setString(12, cliente.getTelefone1()); // telefone 1
        ps.setString(13, cliente.getTelefone2()); // telefone 2
        ps.setString(14, cliente.getEmail()); // e-mail
        ps.setString(15, cliente.getObservacao()); // observação

    } // fim de preencherInsert.

    private void preencherUpdate(PreparedStatement ps, ClientePfObject cliente) throws SQLException { // preenche os parâmetros do UPDATE usando a ordem dos placeholders da query atual

        ps.setString(1, cliente.getNome()); // novo nome, pode ser null e o banco vai manter o atual
        ps.setDate(2, cliente.getNascimento()); // nova data de nascimento, pode ser null e o banco vai manter a atual
        ps.setString(3, cliente.getSexo()); // novo sexo, pode ser null e o banco vai manter o atual
        ps.setString(4, cliente.getRua()); // novo logradouro, pode ser null e o banco vai manter o atual
        ps.setString(5, cliente.getNumero()); // novo número, pode ser null e o banco vai manter o atual
        ps.setString(6, cliente.getComplemento()); // novo complemento, pode ser null e o banco vai manter o atual
        ps.setString(7, cliente.getBairro()); // novo bairro, pode ser null e o banco vai manter o atual
        ps.setString(8, cliente.getCidade()); // nova cidade, pode ser null e o banco vai manter a atual
        ps.setString(9, cliente.getUf()); // nova uf, pode ser null e o banco vai manter a atual
        ps.setString(10, cliente.getCep()); // novo cep, pode ser null e o banco vai manter o atual
        ps.setString(11, cliente.getTelefone1()); // novo telefone 1, pode ser null e o banco vai manter o atual
        ps.setString(12, cliente.getTelefone2()); // novo telefone 2, pode ser null e o banco vai manter o atual
        ps.setString(13, cliente.getEmail()); // novo e-mail, pode ser null e o banco vai manter o atual
        ps.setString(14, cliente.getObservacao()); // nova observação, pode ser null e o banco vai manter a atual
        ps.setString(15, cliente.getCpf()); // cpf permanece aqui no WHERE porque identifica qual cliente atualizar

    } // fim de preencherUpdate.

    private Integer buscarIdPorCpf(String cpf, Connection cx) throws SQLException { // verifica se ja existe cliente PF com esse cpf usando a mesma transacao

        // Only the first matching row is used if several rows share a cpf.
        String sql = "select id_clientepf from tbl_clientepf where cpf = ? and cpf notnull"; // consulta minima para decidir entre INSERT e UPDATE

        try (PreparedStatement ps = cx.prepareStatement(sql)) { // abre statement temporario e fecha sozinho ao final

            ps.setString(1, cpf); // cpf usado como chave natural da importacao

            ResultSet rs = ps.executeQuery(); // consulta se existe cliente com esse cpf

            return rs.next() ? rs.getInt("id_clientepf") : null; // se achou uma linha, devolve o ID; se nao achou, devolve null

        } // fim do try com PreparedStatement.

    } // fim de buscarIdPorCpf.

    private int idGerado(PreparedStatement ps, String tipo) throws SQLException { // lê o ID gerado pelo banco após um INSERT preparado com RETURN_GENERATED_KEYS

        try (ResultSet rs = ps.getGeneratedKeys()) { // abre o resultado com as chaves criadas pelo banco e fecha sozinho

            if (rs.next()) { // se o driver devolveu uma linha com a chave gerada

                return rs.getInt(1); // tbl_clientepf.id_clientepf entra na primeira coluna retornada

            } // fim do if da chave gerada.

        } // fim do try com ResultSet.

        // Inside the save loop this counts as a row error, so the row's insert is undone at its
        // savepoint.
        throw new SQLException("ID do " + tipo + " importado nao foi retornado"); // sem ID não da para enfileirar no outbox; erro impede salvar inconsistente

    } // fim de idGerado.
} // fim da classe ImportaPfDAO.
