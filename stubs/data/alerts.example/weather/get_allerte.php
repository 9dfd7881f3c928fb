{"allerte": [
	{"allerta_titolo": "Allerta gialla per vento", "allerta_data": "2026-12-16", "allerta_giorno": "16", "allerta_mese": "Dicembre", "allerta_ora": "14:00", "allerta_messaggio": "Raffiche fino a 60 km/h lungo la costa."},
	{"allerta_titolo": "Mareggiate", "allerta_data": "2026-12-17", "allerta_giorno": "17", "allerta_mese": "Dicembre", "allerta_ora": "00:00", "allerta_messaggio": "Mare agitato, possibili mareggiate sui litorali."}
]}
