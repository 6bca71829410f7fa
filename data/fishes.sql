-- The guide database that GuideDatabase reads. Remake the asset with:
--   rm -f src/main/assets/fishes.db && sqlite3 src/main/assets/fishes.db < data/fishes.sql
CREATE TABLE taxon (
    id INTEGER PRIMARY KEY,
    parent_id INTEGER REFERENCES taxon (id),
    rank TEXT NOT NULL,
    common_name TEXT NOT NULL,
    scientific_name TEXT,
    symbol_filename TEXT
);

CREATE TABLE species (
    taxon_id INTEGER PRIMARY KEY REFERENCES taxon (id),
    min_depth_metres INTEGER,
    max_depth_metres INTEGER,
    max_length_millimetres INTEGER,
    max_width_millimetres INTEGER,
    iucn_status TEXT,
    book_page_number INTEGER,
    distribution TEXT,
    description TEXT,
    extra_info TEXT,
    map_image_id INTEGER REFERENCES image (id),
    cost_category TEXT
);

CREATE TABLE image (
    id INTEGER PRIMARY KEY,
    filename TEXT NOT NULL,
    description TEXT
);

CREATE TABLE species_image (
    taxon_id INTEGER NOT NULL REFERENCES species (taxon_id),
    image_id INTEGER NOT NULL REFERENCES image (id)
);

CREATE TABLE species_name (
    taxon_id INTEGER NOT NULL REFERENCES species (taxon_id),
    language_code TEXT NOT NULL,
    common_name TEXT NOT NULL
);

CREATE TABLE species_of_interest (
    taxon_id INTEGER NOT NULL REFERENCES species (taxon_id)
);

INSERT INTO taxon VALUES
    (1, NULL, 'supergroup', 'Sharks and Rays', 'Elasmobranchii', NULL),
    (2, NULL, 'supergroup', 'Bony Fishes', 'Actinopterygii', NULL),
    (10, 1, 'group', 'Sharks', 'Selachimorpha', 'sharks.png'),
    (11, 1, 'group', 'Rays', 'Batoidea', 'rays.png'),
    (20, 2, 'group', 'Eels', 'Anguilliformes', 'eels.png'),
    (21, 2, 'group', 'Reef Fishes', NULL, 'reef-fishes.png'),
    (100, 10, 'family', 'Requiem Sharks', 'Carcharhinidae', 'requiem-sharks.png'),
    (101, 10, 'family', 'Zebra Sharks', 'Stegostomatidae', 'zebra-sharks.png'),
    (110, 11, 'family', 'Stingrays', 'Dasyatidae', 'stingrays.png'),
    (111, 11, 'family', 'Devil Rays', 'Mobulidae', 'devil-rays.png'),
    (200, 20, 'family', 'Moray Eels', 'Muraenidae', 'moray-eels.png'),
    (210, 21, 'family', 'Angelfishes', 'Pomacanthidae', 'angelfishes.png'),
    (211, 21, 'family', 'Butterflyfishes', 'Chaetodontidae', 'butterflyfishes.png'),
    (1000, 100, 'species', 'Grey Reef Shark', 'Carcharhinus amblyrhynchos', 'shark-shape.png'),
    (1001, 100, 'species', 'Whitetip Reef Shark', 'Triaenodon obesus', 'shark-shape.png'),
    (1002, 101, 'species', 'Zebra Shark', 'Stegostoma tigrinum', 'shark-shape.png'),
    (1100, 110, 'species', 'Pink Whipray', 'Pateobatis fai', 'ray-shape.png'),
    (1101, 111, 'species', 'Reef Manta Ray', 'Mobula alfredi', 'ray-shape.png'),
    (2000, 200, 'species', 'Giant Moray', 'Gymnothorax javanicus', 'eel-shape.png'),
    (2100, 210, 'species', 'Emperor Angelfish', 'Pomacanthus imperator', 'angelfish-shape.png'),
    (2101, 210, 'species', 'Regal Angelfish', 'Pygoplites diacanthus', 'angelfish-shape.png'),
    (2110, 211, 'species', 'Triangular Butterflyfish', 'Chaetodon triangulum', 'butterflyfish-shape.png'),
    (2111, 211, 'species', 'Longnose Butterflyfish', 'Forcipiger flavissimus', 'butterflyfish-shape.png');

INSERT INTO image VALUES
    (1, 'grey-reef-shark-1.png', 'Adult patrolling a channel'),
    (2, 'grey-reef-shark-2.png', 'Group resting in a current'),
    (3, 'grey-reef-shark-3.png', NULL),
    (4, 'whitetip-reef-shark.png', ''),
    (5, 'reef-manta-ray.png', 'At a cleaning station'),
    (6, 'emperor-angelfish.png', 'Adult colouring'),
    (7, 'triangular-butterflyfish.png', NULL),
    (8, 'grey-reef-shark-map.png', 'Where it is seen in the Maldives'),
    (9, 'regal-angelfish.png', NULL),
    (1002, 'zebra-shark.png', 'Adult resting on sand');

INSERT INTO species VALUES
    (1000, 0, 280, 2550, NULL, 'EN', 42, 'IP',
     'The *grey reef shark* is one of the commonest sharks of Maldivian channels and outer reefs, where it often gathers in groups facing the current. Its broad black trailing edge on the tail tells it from the *blacktip reef shark*. Read more at https://www.iucnredlist.org/species/39365/173433550',
     'Other names: Black-vee whaler
Behaviour: Curious; may approach divers closely',
     8, 'free'),
    (1001, 1, 330, 2130, NULL, 'VU', 43, 'IP',
     'A slender shark with white tips on its first dorsal fin and upper tail lobe; it rests by day in caves and under ledges.',
     'Behaviour: Rests on the bottom by day',
     NULL, 'free'),
    (1002, 0, 62, 2350, NULL, 'EN', 45, 'IWP',
     'Adults are pale with dark spots; juveniles are dark with pale stripes, which gives the *zebra shark* its name.',
     NULL, NULL, 'all'),
    (1100, 1, 200, NULL, 1800, 'VU', 60, 'IO',
     'A large pinkish stingray, often seen resting on sand near reefs.',
     NULL, NULL, 'free'),
    (1101, 0, 120, NULL, 5000, 'VU', 62, 'CG',
     'Feeds on plankton and visits cleaning stations on reef tops.',
     'Season: Seen all year, on the side of the atoll that the monsoon faces',
     NULL, 'free'),
    (2000, 0, 50, 3000, NULL, 'LC', 80, 'WW',
     'The largest moray of the reef, living in holes and crevices.',
     NULL, NULL, 'free'),
    (2100, 1, 100, 400, NULL, 'NT', 100, 'WIO',
     'Adults have blue and yellow stripes; juveniles are dark blue with white rings.',
     NULL, NULL, 'all'),
    (2101, NULL, NULL, 250, NULL, 'NE', NULL, 'M',
     'Banded in orange, white and blue; usually close to caves.',
     NULL, NULL, 'all'),
    (2110, 2, 25, 150, NULL, 'DD', 120, 'CIO',
     'Lives in pairs among branching corals.',
     NULL, NULL, 'all'),
    (2111, 2, 114, NULL, NULL, NULL, NULL, 'EA',
     NULL, NULL, NULL, 'all');

INSERT INTO species_image VALUES
    (1000, 1), (1000, 2), (1000, 3),
    (1001, 4),
    (1002, 1002),
    (1101, 5),
    (2100, 6),
    (2101, 9),
    (2110, 7);

INSERT INTO species_name VALUES
    (2000, 'en', 'Giant Moray Eel'),
    (2000, 'de', 'Riesenmuräne');

INSERT INTO species_of_interest VALUES (1002);
