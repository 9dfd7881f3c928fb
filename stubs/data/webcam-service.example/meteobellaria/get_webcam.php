{"webcams": [
	{"webcam_description": "Porto canale", "webcam_imagename": "http://webcam-service.example/meteobellaria/img/porto.png"},
	{"webcam_description": "Spiaggia", "webcam_imagename": "http://webcam-service.example/meteobellaria/img/spiaggia.png"}
]}
