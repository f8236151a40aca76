-- Linhas que o programa lê e atualiza mas nunca cria.

-- Posições de módulo: vazias e inativas até a ativação as nomear (id 10 é a do assistente).
INSERT INTO tbl_modulos (id, nome, ativo) VALUES
    (1, '', false), (2, '', false), (3, '', false), (4, '', false), (5, '', false),
    (6, '', false), (7, '', false), (8, '', false), (10, '', false);

-- Cores do tema, lidas na inicialização e gravadas pela tela de aparência.
INSERT INTO tbl_layout (id_layout) VALUES (1), (2), (3), (4), (5), (6), (7), (8), (10), (11);

-- Tributação padrão: uma linha, alterada sem WHERE.
INSERT INTO tbl_padraotributo (icms, pis, cofins) VALUES (0, 0, 0);

-- Parcelamento: linha 1 com o padrão de 12 parcelas do serviço.
INSERT INTO tbl_parcelamento_configuracao (id, maximo_cartao, maximo_pospago, atualizado_em)
VALUES (1, 12, 12, now());

-- Configuração do inventário LORLANEX: linha 1, ainda não aceita.
INSERT INTO tbl_lorlanex_inventario_configuracao (id, inventario_inicial_aceito_manual)
VALUES (1, false);

-- Categoria 1: para ela vão os produtos de uma categoria inativada.
INSERT INTO tbl_categoria (id_categoria, categoria, status) VALUES (1, 'GERAL', 1);
SELECT setval(pg_get_serial_sequence('tbl_categoria', 'id_categoria'), 1);

-- Terminal 1 (o servidor), livre para a primeira máquina que abrir o sistema; os demais vêm de addmaquina.
INSERT INTO tbl_maquina (id_maquina, serie, numero, seriecont, numerocont) VALUES (1, 1, 1, 51, 1);
SELECT setval(pg_get_serial_sequence('tbl_maquina', 'id_maquina'), 1);

-- Dados da empresa: uma linha, lida na partida e preenchida pelo formulário de ativação (UPDATE sem WHERE).
INSERT INTO tbl_dadosdaempresa (razaosocial, fantasia, ie, cnpj, endereco, bairro, cidade, cep, uf,
    email, site, tel1, tel2, contato, contador, numero, complemento, cpf, tributacao)
VALUES ('', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', 0);

-- Impressora: linha 460, lida na partida e gravada pela tela de impressora (UPDATE sem INSERT);
-- mensagem vazia em vez de nula.
INSERT INTO inf_versao (id_versao, versao, informacao, obs) VALUES (460, 0, '', '');

-- Controle do fechamento anual de inventário: ainda sem ano registrado (o agendador o inicializa).
INSERT INTO inf_versao (id_versao, informacao) VALUES (16112023, NULL);

-- Funcionário inicial com login e senha em branco, como a tela de login orienta enquanto nenhum for definido.
INSERT INTO tbl_funcionario (id_funcionario, nome, login, senha, permissao, status, descontomax, deletado, vendedor)
VALUES (1, 'ADMINISTRADOR', '', '', '', 1, 100, 0, 1);
SELECT setval(pg_get_serial_sequence('tbl_funcionario', 'id_funcionario'), 1);
