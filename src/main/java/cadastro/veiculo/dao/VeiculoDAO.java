/*
 * Reads and writes vehicle records, and the orders and service orders linked to a vehicle, through
 * JDBC on the connection taken from `ConexaoBD().conexao_2`. Each public method opens its own
 * connection and statement in try-with-resources, so every call is independent and nothing is
 * cached between calls. Read methods build fresh JavaFX observable lists, with dates and money
 * already formatted as text by the database. `convertePedido` is shared by the order and
 * service-order reads to turn status codes into labels. `buscarConteudo` is shared by the two
 * methods that fetch a single stored text column.
 */
package cadastro.veiculo.dao;

import cadastro.veiculo.model.OrdemServico;
import cadastro.veiculo.model.Pedido;
import cadastro.veiculo.model.Veiculo;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class VeiculoDAO {

    /**
     * Returns every vehicle sorted by plate, in a new list on each call. The client name and
     * document come from subqueries chosen by the id range. An id outside both ranges yields empty
     * strings rather than null.
     */
    public ObservableList<Veiculo> atualizar() throws SQLException {

        ObservableList<Veiculo> lista = FXCollections.observableArrayList();

        // id_cliente entre 1000000 e 1999999 indica cliente PF; entre 2000000 e 2999999, cliente PJ
        String SQL = """
                select placa, marca, modelo, ano, cor, frota, chassi, id_veiculo, km, id_cliente,
                motorista, cpf as cpf_motorista,
                TO_CHAR(cadastro, 'DD/MM/YYYY HH24:MI') as cadastro,
                TO_CHAR(atualizar, 'DD/MM/YYYY HH24:MI') as atualizacao,
                (case when id_cliente >= 1000000 and id_cliente <2000000  then (select nome from tbl_clientepf where id_clientepf = id_cliente)
                 when id_cliente >= 2000000 and id_cliente <3000000 then (select fantasia from tbl_clientepj where id_clientepj = id_cliente) else '' end) as cliente,
                (case when id_cliente >= 1000000 and id_cliente <2000000  then (select cpf from tbl_clientepf where id_clientepf = id_cliente)
                 when id_cliente >= 2000000 and id_cliente <3000000  then (select cnpj from tbl_clientepj
                 where id_clientepj = id_cliente) else '' end) as cpf_cliente
                 from tbl_veiculo order by placa
                """;

        // Connection, statement and result set are all closed when the loop ends or a read throws,
        // so a failure partway leaves no open cursor and no partial list is returned.
        try (Connection cx1 = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx1.prepareStatement(SQL);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Veiculo veiculo = new Veiculo();

                veiculo.setPlaca(rs.getString("placa"));
                veiculo.setMarca(rs.getString("marca"));
                veiculo.setModelo(rs.getString("modelo"));
                veiculo.setAno(rs.getString("ano"));
                veiculo.setCor(rs.getString("cor"));
                veiculo.setFrota(rs.getString("frota"));
                veiculo.setChassi(rs.getString("chassi"));
                veiculo.setMotorista(rs.getString("motorista"));
                veiculo.setCliente(rs.getString("cliente"));
                // A NULL id_cliente reads as 0 through `getInt`, which falls outside both client
                // ranges.
                veiculo.setIdCliente(rs.getInt("id_cliente"));
                veiculo.setCpfCliente(rs.getString("cpf_cliente"));
                veiculo.setCpfMotorista(rs.getString("cpf_motorista"));
                veiculo.setIdVeiculo(rs.getInt("id_veiculo"));
                veiculo.setKm(rs.getString("km"));
                // Both timestamps arrive already formatted as text with day, month, year, hours
                // and minutes, so callers get strings, not dates.
                veiculo.setCadastro(rs.getString("cadastro"));
                veiculo.setAtualizacao(rs.getString("atualizacao"));

                lista.add(veiculo);
            }
        }
        return lista;
    }

    /**
     * Lists a vehicle's orders, newest first. The money column is formatted by the database into
     * locale currency text.
     */
    public ObservableList<Pedido> retornaPedido(int id) throws SQLException {

        ObservableList<Pedido> listaPedido = FXCollections.observableArrayList();

        String SQL_PEDIDO = """
                  select km, status, id_pedido,  TO_CHAR(datahora, 'DD/MM/YYYY HH24:MI') as data,
                  TO_CHAR(valorliq, 'L9G999G990D99') as valor  from tbl_pedido where id_veiculo::text = ?
                  order by datahora desc
                """;

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_PEDIDO)) {

            // The query compares id_veiculo cast to text, so the int is bound as its decimal
            // string, for example 42 becomes "42".
            ps.setString(1, String.valueOf(id));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Pedido pedido = new Pedido();

                    pedido.setIdPedido(rs.getInt("id_pedido"));
                    pedido.setData(rs.getString("data"));
                    // A NULL status column reaches `convertePedido` as null, and a switch on a
                    // null String throws NullPointerException.
                    pedido.setStatus(convertePedido(rs.getString("status")));
                    pedido.setValor(rs.getString("valor"));
                    pedido.setKm(rs.getString("km"));

                    listaPedido.add(pedido);
                }
            }
        }
        return listaPedido;
    }

    /**
     * Same shape as `retornaPedido`, but reads service orders and their total value.
     */
    public ObservableList<OrdemServico> retornaOS(int id) throws SQLException {

        ObservableList<OrdemServico> listaOs = FXCollections.observableArrayList();

        String SQL_OS = """
                   select km,status, id_os,  TO_CHAR(datahora, 'DD/MM/YYYY HH24:MI') as data,
                   TO_CHAR(valortotal, 'L9G999G990D99') as valor  from tbl_os
                   where id_veiculo::text = ? order by datahora desc
                """;

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_OS)) {

            ps.setString(1, String.valueOf(id));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    OrdemServico os = new OrdemServico();

                    os.setIdOs(rs.getInt("id_os"));
                    os.setData(rs.getString("data"));
                    os.setStatus(convertePedido(rs.getString("status")));
                    os.setValor(rs.getString("valor"));
                    os.setKm(rs.getString("km"));

                    listaOs.add(os);
                }
            }
        }
        return listaOs;
    }

    /**
     * Maps the codes "1" to "7" to display labels, for example "3" gives "PEDIDO FATURADO". Any
     * other code is returned unchanged, and null throws NullPointerException.
     */
    static String convertePedido(String status) {
        return switch (status) {
            case "1" -> "ORÇAMENTO";
            case "2" -> "PEDIDO ABERTO";
            case "3" -> "PEDIDO FATURADO";
            case "4" -> "PEDIDO FATURADO CANC";
            case "5" -> "ORÇAMENTO CANCELADO";
            case "6" -> "ESTORNO PRODUTO";
            case "7" -> "PEDIDO ABERTO CANC";
            default -> status;
        };
    }

    /**
     * The affected-row count is ignored, so an id that matches nothing completes without error.
     */
    public void deletar(int id) throws SQLException {
        String SQLdelete = "delete from tbl_veiculo where id_veiculo = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQLdelete)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    /**
     * Inserts the vehicle with both cadastro and atualizar set to the database clock. It then
     * writes the generated id back into the same object passed in.
     */
    public void salvarVeiculo(Veiculo veiculo) throws SQLException {
        String SQLVeiculo = """
                    INSERT INTO tbl_veiculo (placa, marca, modelo, ano, cor, frota, chassi, id_cliente, motorista, cpf, km, cadastro, atualizar)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), NOW())
                    RETURNING id_veiculo
                """;
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQLVeiculo)) {
            // Indexes 1 to 11 must follow the column list order. The cpf column takes the driver's
            // document, not the client's.
            ps.setString(1, veiculo.getPlaca());
            ps.setString(2, veiculo.getMarca());
            ps.setString(3, veiculo.getModelo());
            ps.setString(4, veiculo.getAno());
            ps.setString(5, veiculo.getCor());
            ps.setString(6, veiculo.getFrota());
            ps.setString(7, veiculo.getChassi());
            ps.setInt(8, veiculo.getIdCliente());
            ps.setString(9, veiculo.getMotorista());
            ps.setString(10, veiculo.getCpfMotorista());
            ps.setString(11, veiculo.getKm());

            // `executeQuery` is used instead of `executeUpdate` because RETURNING makes the insert
            // produce a result row.
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("O banco não retornou o ID do veículo cadastrado.");
                }
                veiculo.setIdVeiculo(rs.getInt("id_veiculo"));
            }
        }
    }

    public String buscarXmlPedido(int idPedido) throws SQLException {
        return buscarConteudo("select xml from tbl_pedido where id_pedido = ?", idPedido, "xml");
    }

    public String buscarImpressaoOS(int idOs) throws SQLException {
        return buscarConteudo("select impressao from tbl_os where id_os = ?", idOs, "impressao");
    }

    /**
     * Runs a query with one int placeholder and reads the named column from the first row. The
     * name must match a column selected by `sql`. A missing row and an empty value raise separate
     * SQLExceptions, so callers can tell "no such record" from "record has no content".
     */
    private String buscarConteudo(String sql, int id, String coluna) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, id);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Registro não encontrado.");
                }

                String conteudo = rs.getString(coluna);
                // Whitespace-only content counts as missing, the same as NULL.
                if (conteudo == null || conteudo.isBlank()) {
                    throw new SQLException("O registro não possui detalhes salvos.");
                }

                return conteudo;
            }
        }
    }

    /**
     * Overwrites every editable field of the vehicle whose id is in `getIdVeiculo` and refreshes
     * atualizar. cadastro is left as it was. If no row matches, nothing is reported.
     */
    public void atualizarVeiculo(Veiculo veiculoAtualiza) throws SQLException {
        String SQL = """
                    UPDATE tbl_veiculo SET placa=?, marca=?, modelo=?, ano=?, cor=?, frota=?, chassi=?, id_cliente=?, motorista=?, cpf=?, km=?, atualizar=NOW()
                    WHERE id_veiculo=?
                """;

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL)) {
            ps.setString(1, veiculoAtualiza.getPlaca());
            ps.setString(2, veiculoAtualiza.getMarca());
            ps.setString(3, veiculoAtualiza.getModelo());
            ps.setString(4, veiculoAtualiza.getAno());
            ps.setString(5, veiculoAtualiza.getCor());
            ps.setString(6, veiculoAtualiza.getFrota());
            ps.setString(7, veiculoAtualiza.getChassi());
            ps.setInt(8, veiculoAtualiza.getIdCliente());
            ps.setString(9, veiculoAtualiza.getMotorista());
            ps.setString(10, veiculoAtualiza.getCpfMotorista());
            ps.setString(11, veiculoAtualiza.getKm());
            // The twelfth placeholder is the WHERE key, so the id must be set on the object before
            // calling.
            ps.setInt(12, veiculoAtualiza.getIdVeiculo());
            ps.executeUpdate();
        }
    }
}
