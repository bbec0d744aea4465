# Test fixture: a PostgreSQL 15 pair under $T on the loopback ports $PP (peer, primary) and $PL
# (local, its streaming standby), with server.home and db.home for each, made from conf/.
# Usage, from the project folder: T=dir PP=port PL=port bash pair.sh init | start NODE [OPTIONS]
#   | stop NODE | sql NODE SQL | starting | finish
set -e
B=/usr/lib/postgresql/15/bin
export PGPASSWORD=$(sed -n 's/^password=//p' conf/persistence.conf)
port() { if [ $1 = peer ]; then echo $PP; else echo $PL; fi; }
start() { $B/pg_ctl -D $T/$1/db/data -l $T/$1.log -o "-p $(port $1) $2" start ${3:--w}; }
stop() { $B/pg_ctl -D $T/$1/db/data stop -m fast -w; }
sql() { $B/psql -h 127.0.0.1 -p $(port $1) -U postgres -d hadb -Atc "$2"; }
# pg_ctl gives up waiting for a standby without hot standby; the server goes on starting up.
starting() { start local "-c hot_standby=off" "-w -t 2" || true; }
finish() { stop local || true; stop peer || true; rm -rf $T; }
init() {
	for n in peer local; do
		mkdir -p $T/$n/home/bin $T/$n/home/conf $T/$n/db
		ln -s $B $T/$n/db/bin
		sed "s/:5432\//:$(port $n)\//" conf/persistence.conf > $T/$n/home/conf/persistence.conf
		other=$([ $n = peer ] && echo local || echo peer)
		sed -e "s/^peer.db.port=.*/peer.db.port=$(port $other)/" -e "s|^peer.server.home=.*|peer.server.home=$T/$other/home|" \
			-e "s/^publicIP.enabled=.*/publicIP.enabled=true/" conf/ha.conf > $T/$n/home/conf/ha.conf
	done
	d=$T/peer/db/data
	$B/initdb -U postgres -A scram-sha-256 --pwfile=<(echo "$PGPASSWORD") -D $d > /dev/null
	mkdir $d/ha_wal_archive
	printf "%s\n" "listen_addresses = 'localhost'" "unix_socket_directories = ''" "wal_log_hints = on" \
		"archive_mode = on" "archive_command = 'cp %p ha_wal_archive/%f'" \
		"restore_command = 'cp ha_wal_archive/%f %p'" >> $d/postgresql.conf
	printf 'host replication all %s trust\nhost all all %s scram-sha-256\n' 127.0.0.1/32 127.0.0.1/32 ::1/128 ::1/128 > $d/pg_hba.conf
	start peer
	$B/createdb -h 127.0.0.1 -p $PP -U postgres hadb
	sql peer "create role repl replication login; create table peer_rows(i int); insert into peer_rows values (1)"
	$B/psql -q -h 127.0.0.1 -p $PP -U postgres -d hadb -v password="$PGPASSWORD" \
		-v ectag="$(sed -n 's/^ECTag=//p' conf/persistence.conf)" -f stubs/dbcredentialsaudit.sql
	$B/pg_basebackup -h 127.0.0.1 -p $PP -U repl -D $T/local/db/data -R -c fast
	start local
	for i in $(seq 100); do [ "$(sql local 'select status from pg_stat_wal_receiver')" = streaming ] && break; sleep 0.2; done
}
"$@"
