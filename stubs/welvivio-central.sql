-- SUBSTITUTO (não é o banco real): esquema do banco central multiloja (Welvivio) num banco próprio do
-- PostgreSQL local, só com as tabelas e colunas que o programa lê e grava lá (KitMultilojaService e a
-- consulta do produto nas outras lojas) e os boletos da licença (tbl_boleto). Começa vazio: cada loja grava sua
-- linha em rel_ultimate (chave = id do sistema). Não tem linhas de licença, de boleto, de autorização nem chaves.
--   createdb -h localhost -p 15432 -U postgres bd_welvivio
--   psql -h localhost -p 15432 -U postgres -d bd_welvivio -f stubs/welvivio-central.sql
-- e o programa com -Dwelvivio.banco=bd_welvivio (host, porta, usuário e senha são os do banco local).

CREATE TABLE rel_ultimate (
    id_ultimate serial PRIMARY KEY,
    chave text NOT NULL UNIQUE,
    obs text NOT NULL DEFAULT '',
    id_grupo_ultimate integer NOT NULL DEFAULT 1,
    id_controle_pedido bigint NOT NULL DEFAULT 0,
    id_controle_produto bigint NOT NULL DEFAULT 0,
    id_controle_estoque bigint NOT NULL DEFAULT 0,
    id_get integer,
    id_get_controle_produto bigint NOT NULL DEFAULT 0,
    get_insert_produto boolean NOT NULL DEFAULT false,
    get_update_produto boolean NOT NULL DEFAULT false
);

-- cartaocredito, cartaovr, cartaocredito6 e cartaocredito12 são texto: a atualização os grava entre aspas.
CREATE TABLE rel_pedido (
    id_ultimate integer NOT NULL REFERENCES rel_ultimate,
    id_pedido integer NOT NULL,
    status integer,
    datahora timestamp,
    id_funcionario integer,
    id_vendedor integer,
    xml text,
    valorliq numeric,
    valorbruto numeric,
    respdelete integer,
    idcliente integer,
    nf integer,
    mesa text,
    id_veiculo integer,
    km text,
    obs text,
    dinheiro1 numeric,
    cartaodebito numeric,
    cartaocredito text,
    cartaovr text,
    cheque1 numeric,
    fiado numeric,
    descontor numeric,
    acrescimor numeric,
    cartaova numeric,
    cartaocredito2 numeric,
    cartaocredito3 numeric,
    cartaocredito4 numeric,
    cartaocredito5 numeric,
    cartaocredito6 text,
    cartaocredito7 numeric,
    cartaocredito8 numeric,
    cartaocredito9 numeric,
    cartaocredito10 numeric,
    cartaocredito11 numeric,
    cartaocredito12 text,
    PRIMARY KEY (id_ultimate, id_pedido)
);

CREATE TABLE rel_produto (
    id_ultimate integer NOT NULL REFERENCES rel_ultimate,
    id_produto integer NOT NULL,
    id_controle bigserial,
    caracteristicaproduto text,
    codigofabricante text,
    codigobarra text,
    preco numeric,
    status integer,
    ncm text,
    ucom text,
    cfop text,
    origem integer,
    cest text,
    grupotributario integer,
    estmin numeric,
    estmax numeric,
    comissao numeric,
    id_funcionario integer,
    lote integer,
    grupoproduto text,
    fabricante text,
    precoatacado numeric,
    quantatacado numeric,
    quantreferencia numeric,
    balanca integer,
    tiposngpc integer,
    classesngpc integer,
    tipo_receituario_lorlanex integer,
    validade_receita_lorlanex_dias integer,
    revisao_regra_lorlanex_pendente boolean,
    atacado integer,
    codanvisa text,
    cozinha integer,
    quantidade numeric,
    custoultimacompra numeric,
    customedio numeric,
    PRIMARY KEY (id_ultimate, id_produto)
);

-- Lida por Administrativo > Boletos da licença (BoletoLicensaDao); a cobrança da licença não é substituída: sem linhas.
CREATE TABLE tbl_boleto (
    id_sistema text NOT NULL,
    nome text,
    cpf text,
    valor numeric,
    vencimento date,
    datapagamento date,
    pagostatus integer NOT NULL DEFAULT 0,
    link text,
    qrcode text
);
