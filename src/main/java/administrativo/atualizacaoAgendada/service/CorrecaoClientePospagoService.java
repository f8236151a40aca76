/*
 * Recomputes credito for every individual and company customer as the sum of their duplicatas with
 * status 1 or 5, and copies valor into valorbruto wherever valorbruto is 0 in tbl_recpospago. Both
 * customer tables are read first on one connection. The updates are appended into one script,
 * which is executed in a single call at the end.
 */
package administrativo.atualizacaoAgendada.service;

import conexao.ConexaoBD;
import conexao.diagnostico.DiagnosticoInicializacao;

import java.util.function.Supplier;

public class CorrecaoClientePospagoService {

    private final Supplier<ConexaoBD> conexoes;

    public CorrecaoClientePospagoService() {
        this(ConexaoBD::new);
    }

    /**
     * Package-private constructor for supplying another ConexaoBD source; the public constructor
     * creates a new ConexaoBD on each run.
     */
    CorrecaoClientePospagoService(Supplier<ConexaoBD> conexoes) {
        this.conexoes = conexoes;
    }

    public void executar(int maquina) throws Exception {
        // Only machine 1 runs the correction; any other value returns before a connection is
        // opened.
        if (maquina != 1) {
            return;
        }
        try (ConexaoBD cx = conexoes.get()) {
            String sql = "";
            cx.codSQLExepion("select id_clientepf, (select sum(valor) from tbl_duplicata where  (status = 1 or status = 5) and tbl_duplicata.id_clientepf = tbl_clientepf.id_clientepf) as sum from tbl_clientepf");

            while (DiagnosticoInicializacao.proximo(cx.rs)) {
                String id = cx.rs.getString("id_clientepf");
                String x = cx.rs.getString("sum");
                // A customer with no matching duplicata gets a null sum, so its credito is set to
                // 0.00.
                if (x == null) x = "0.00";
                sql = sql + "update tbl_clientepf set credito = "
                        + x + " where id_clientepf = " + id + ";";
            }

            cx.codSQLExepion("select id_clientepj, (select sum(valor) from tbl_duplicata  where (status = 1 or status = 5) and tbl_clientepj.id_clientepj = tbl_duplicata.id_clientepj) as sum  from tbl_clientepj");
            while (DiagnosticoInicializacao.proximo(cx.rs)) {
                String id = cx.rs.getString("id_clientepj");
                String x = cx.rs.getString("sum");
                if (x == null) x = "0.00";
                sql = sql + "update tbl_clientepj set credito = "
                        + x + " where id_clientepj =" + id + ";";
            }

            sql = sql + "update tbl_recpospago set valorbruto = valor where valorbruto = 0;";

            cx.codSQLExepion(sql);
        }
    }
}
