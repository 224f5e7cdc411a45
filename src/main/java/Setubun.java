/*
 * Runs a 1024x768 Processing sketch for a tile-maze game: draw() calls MyGame.run() each frame,
 * which sets up once and then draws the current scene (title, game, game over or game clear) with
 * a timed black fade between scenes. The key handlers keep five shared boolean flags that the
 * player and the scene methods poll. During play the view follows the player, who walks the CSV
 * maze one tile at a time and throws one bean at a time; a bean that touches the oni knocks it
 * back two tiles. Thirty throws end the game, and the oni on a 0x10 tile clears it. Player, Oni
 * and Beans share BaseCharacter, which wraps a Sprite and redraws it at its position on each
 * update.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PImage;

import sprites.Sprite;
import sprites.maths.Vector2D;
import sprites.utils.StopWatch;

public class Setubun extends PApplet {

	MyGame _game;
	Minim _minim;
	AudioPlayer _titlePlayer;
	AudioPlayer _selectPlayer;
	AudioPlayer _throwPlayer;
	AudioPlayer _hitPlayer;
	AudioPlayer _gameOverPlayer;

	/**
	 * MyGame is built before Minim and the players; its constructor only loads an image, and the
	 * scene setup waits for the first run().
	 */
	public void setup() {
		size(1024, 768);
		_game = new MyGame(this);
		_minim = new Minim(this);
		_titlePlayer = _minim.loadFile("Title.mp3");
		_selectPlayer = _minim.loadFile("Select.mp3");
		_throwPlayer = _minim.loadFile("Throw.mp3");
		_hitPlayer = _minim.loadFile("Hit.mp3");
		_gameOverPlayer = _minim.loadFile("GameOver.mp3");
	}

	/**
	 * Every frame goes through Game.run(); walking, dashing and bean flight advance by a fixed
	 * amount per frame, not per elapsed time, so their speed follows the frame rate.
	 */
	public void draw() {
		_game.run();
	}

	/**
	 * Only the lowercase characters match, so 'W' with Shift or Caps Lock sets nothing. A flag
	 * stays true until its key is released, so a held key acts again each time a character returns
	 * to its wait state.
	 */
	public void keyPressed() {
		switch (key) {
		case 'w':
			KEY_UP = true;
			break;
		case 'd':
			KEY_RIGHT = true;
			break;
		case 's':
			KEY_DOWN = true;
			break;
		case 'a':
			KEY_LEFT = true;
			break;
		case ' ':
			KEY_SPACE = true;
			break;
		}
	}

	/**
	 * Clears only the released key's flag; any other key still held keeps its flag set.
	 */
	public void keyReleased() {
		switch (key) {
		case 'w':
			KEY_UP = false;
			break;
		case 'd':
			KEY_RIGHT = false;
			break;
		case 's':
			KEY_DOWN = false;
			break;
		case 'a':
			KEY_LEFT = false;
			break;
		case ' ':
			KEY_SPACE = false;
			break;
		}
	}

	/**
	 * Shared input state, written only by keyPressed and keyReleased and read by Player.waitInput
	 * and the scene methods.
	 */
	public boolean KEY_RIGHT = false, KEY_LEFT = false, KEY_UP = false,
			KEY_DOWN = false, KEY_SPACE = false;

	class MyGame extends Game {
		public final static int SCENE_TITLE = 0;
		public final static int SCENE_GAME = 1;
		public final static int SCENE_GAMEOVER = 2;
		public final static int SCENE_GAMECLEAR = 3;
		private int scene;
		private PImage titleImage;
		private PImage subTitleImage;
		private PImage pressKeyImage;
		private PImage gameOverImage;
		private PImage gameClearImage;
		private PImage oniImage;

		private boolean fade = false;
		/**
		 * Both values are milliseconds on the millis() clock; a fade lasts one full period, and
		 * scenes switch at its midpoint.
		 */
		private float pressedAt;
		private float period = 5000;
		private PImage light;

		public final static int MAX_BEANS = 30;
		/**
		 * True when the player may throw: throwBeans clears it, and a flying bean sets it again on
		 * its first hit on the oni or when its flight ends.
		 */
		public boolean beansFlag;

		CreateMap _createMap;
		Player _player;
		Oni _oni;
		/**
		 * One Beans object per possible throw, indexed by Player.beansCount, so each object flies
		 * at most once per game.
		 */
		Beans[] beans;

		/**
		 * light is loaded only here, so it is not reloaded when initialize() starts a new game.
		 */
		public MyGame(PApplet applet) {
			super(applet);
			light = loadImage("light.png");
		}

		/**
		 * Game.run() calls this on the first frame, and gameOver() and gameClear() call it again;
		 * each call builds a new map, player, oni and bean set, so beansCount, states and
		 * positions all start over.
		 */
		protected void initialize() {
			scene = SCENE_TITLE;
			titleImage = loadImage("title.png");
			subTitleImage = loadImage("subTitle.png");
			pressKeyImage = loadImage("pressSpaceKey.png");
			gameOverImage = loadImage("gameOver.png");
			gameClearImage = loadImage("gameClear.png");
			oniImage = loadImage("oni.png");
			// From here on image() takes center coordinates, which the tile and light placement
			// below rely on.
			imageMode(CENTER);

			_createMap = new CreateMap();
			_player = new Player(this);
			_oni = new Oni(this);
			beans = new Beans[MAX_BEANS];
			for (int index = 0; index < MAX_BEANS; index++) {
				beans[index] = new Beans(this);
			}

			// The map must be loaded before the characters' initialize(), because they read its
			// row and column counts to place themselves.
			_createMap.initialize();
			// Arguments are column, then row: the player starts on map[1][1] and the oni on
			// map[10][10], and game() reads map[10][10] for the oni, so map.csv needs at least 11
			// rows and 11 columns.
			_player.initialize(1, 1);
			_oni.initialize(10, 10);

			// initialize runs from the first draw() and on each return to the title, after setup()
			// has loaded every AudioPlayer.
			titleSound();

			beansFlag = true;
			// A fade left running by the game-over or game-clear screen would take the title
			// straight into the game.
			fade = false;

			// Clears Game's first-time flag; without this call run() would call initialize() again
			// on every frame.
			super.initialize();
		}

		protected void update() {
			// The scene draws first and the fade overlay after it, so the overlay covers
			// everything drawn this frame.
			background(0);
			switch (scene) {
			case SCENE_TITLE:
				title();
				break;
			case SCENE_GAME:
				game();
				break;
			case SCENE_GAMEOVER:
				gameOver();
				break;
			case SCENE_GAMECLEAR:
				gameClear();
				break;
			}

			// フェードイン・フェードアウト処理
			if (fade) {
				// Alpha is 128 - 128*cos(2π·t/5000) for t ms since pressedAt: 0 at t = 0, 128 at
				// 1250, 256 at 2500 (drawn as opaque black) and 0 again at 5000, so the screen
				// darkens and then clears.
				fill(0, -128 * cos(TWO_PI / period
						* (millis() - pressedAt)) + 128);
				// game() pops its matrix before this runs, so the rectangle is in screen
				// coordinates and covers the whole window.
				rect(0, 0, width, height);
				// 5秒経過したらfadeをfalseに
				if (millis() - pressedAt >= period) {
					fade = false;
				}
			}
		}

		/**
		 * Space starts a fade only when none is running, so holding it does not restart the timer;
		 * the scene changes 2500 ms later, at full black.
		 */
		private void title() {
			tint(255);
			image(oniImage, width, height / 2);
			image(titleImage, width / 3, height / 3.1f);
			image(subTitleImage, width / 3, height / 2.1f);
			if (KEY_SPACE && !fade) {
				setMsec();
				selectSound();
			} else {
				// The prompt blinks with alpha 128 + 128*sin(2π·millis/5000), from 0 to 256 every
				// 5 s; this branch also runs while the fade is on, since only the first space
				// frame takes the other one.
				tint(255, 128 * sin(TWO_PI / period * millis()) + 128);
				image(pressKeyImage, width / 3, height / 1.3f);
			}
			// msecが1/2経過したらシーン移行（=フェードアウト完了後）
			if ((millis() - pressedAt) >= (period / 2) && fade) {
				// Up to this frame the title is drawn under the darkening overlay; the game scene
				// then shows through the second, clearing half.
				scene = SCENE_GAME;
			}
		}

		/**
		 * Starts or restarts the fade clock; the scene change waits half a period after the latest
		 * call.
		 */
		private void setMsec() {
			fade = true;
			pressedAt = millis();
		}

		private void game() {
			pushMatrix();
			// Translating by half the window minus the player's position puts the player at the
			// center: a player at x 700 gives 512 - 700 = -188, so it is drawn at 512.
			translate((float) (-_player.position.x + width / 2),
					(float) (-_player.position.y + height / 2));
			_createMap.drawMapChip();
			// The oni updates before the beans, so a bean's hit() in this frame changes the oni's
			// state after the oni has already drawn, and the knockback shows from the next frame.
			_player.update(delta);
			_oni.update(delta);

			for (int index = 0; index < MAX_BEANS; index++) {
				beans[index].update(delta);
			}
			tint(255);
			// light is drawn last and centered on the player, so it lies over the map and the
			// characters.
			image(light, (float) (_player.position.x - 0),
					(float) (_player.position.y - 1));
			popMatrix();
			// Checked after the updates, so the throw that brings beansCount to 30 switches to
			// game over in that same frame, and throwBeans never runs with index 30.
			if (_player.beansCount == MAX_BEANS) {
				scene = SCENE_GAMEOVER;
				gameOverSound();
			}
			// The oni's tile indices change only when a step completes, so this fires once a walk
			// or knockback ends on a 0x10 tile; walks and knockbacks may enter 0x10, dashes may
			// not.
			if (_createMap.map[_oni._dy][_oni._dx] == 0x10) {
				scene = SCENE_GAMECLEAR;
			}

		}

		/**
		 * Each frame with space held calls setMsec() again, so the countdown starts at the
		 * release: space held for 3 s starts the new game about 2.5 s after letting go, and
		 * meanwhile the overlay stays near clear.
		 */
		private void gameOver() {
			image(oniImage, width / 2, height / 2);
			image(gameOverImage, width / 2, height / 2.5f);
			if (KEY_SPACE) {
				setMsec();
			} else if ((millis() - pressedAt) >= (period / 2) && fade) {
				// a new game: initialize() sets SCENE_TITLE
				initialize();
			}
		}

		/**
		 * Same timing as gameOver(): the return to the title comes half a period after the last
		 * frame with space held.
		 */
		private void gameClear() {
			image(gameClearImage, width / 2, height / 2.5f);
			image(pressKeyImage, width / 2, height / 1.3f);
			if (KEY_SPACE) {
				setMsec();
			} else if ((millis() - pressedAt) >= (period / 2) && fade) {
				// a new game: initialize() sets SCENE_TITLE
				initialize();
			}
		}

	}

	/**
	 * The oni moves by itself through a state machine: from STATE_WAIT it tries a dash toward the
	 * player or a random one-tile walk, and each step moves for 129 frames and commits its tile
	 * change on the 130th. A bean puts it in STATE_HIT for a two-tile knockback.
	 */
	class Oni extends BaseCharacter {
		public final static int STATE_WAIT = 0;
		public final static int STATE_MOVE_TO_RIGHT = 1;
		public final static int STATE_MOVE_TO_LEFT = 2;
		public final static int STATE_MOVE_TO_UP = 3;
		public final static int STATE_MOVE_TO_DOWN = 4;
		public final static int STATE_MOVE_TO_DASH_RIGHT = 5;
		public final static int STATE_MOVE_TO_DASH_LEFT = 6;
		public final static int STATE_MOVE_TO_DASH_UP = 7;
		public final static int STATE_MOVE_TO_DASH_DOWN = 8;
		public final static int STATE_HIT = 9;

		/**
		 * Each value is a row of the 8-column sheet; changeAnimation(n) plays frames 8n to 8n+7.
		 */
		public final static int ANIM_MOVE_TO_LEFT = 1;
		public final static int ANIM_MOVE_TO_RIGHT = 0;
		public final static int ANIM_MOVE_TO_UP = 2;
		public final static int ANIM_MOVE_TO_DOWN = 3;
		public final static int ANIM_MOVE_TO_DASH_LEFT = 6;
		public final static int ANIM_MOVE_TO_DASH_RIGHT = 4;
		public final static int ANIM_MOVE_TO_DASH_UP = 7;
		public final static int ANIM_MOVE_TO_DASH_DOWN = 5;

		public int _state;
		private int speed = 40;
		private int waitCount;
		private int fx = 0;
		private int fy = 0;
		public boolean hitFlag;
		/**
		 * Frames into the current step, from 0 to 129; it is 0 whenever the oni waits, and Beans
		 * zeroes it before calling hit().
		 */
		private int moveCount;
		private int moveWay;
		private int hitWay;
		/**
		 * Sprite center in map coordinates; _dx and _dy stay on the tile where the current step
		 * started until the step commits.
		 */
		private float _x;
		private float _y;
		private int _dx;
		private int _dy;
		public final static int WIDTH = 128;
		public final static int HEIGHT = 128;
		private final int IMAGE_WIDTH = 4;
		private final int IMAGE_HEIGHT = 6;

		public Oni(Game game) {
			super(game, "oniAnim.png", 8, 8);
			_state = STATE_WAIT;
			waitCount = 0;
			moveCount = 0;
			hitFlag = false;
		}

		public void initialize(int dx, int dy) {
			MyGame game = (MyGame) _parent;
			_dx = dx;
			_dy = dy;
			// Tile centers use the same formula as drawMapChip: for a map 12 columns wide, column
			// 10 gives 10*128 + 64 - 128*6 + 512 = 1088.
			_x = (_dx * WIDTH) + WIDTH / 2
					- CreateMap.WIDTH * (game._createMap.map[0].length / 2)
					+ 512;
			_y = (_dy * HEIGHT) + HEIGHT / 2
					- CreateMap.HEIGHT * (game._createMap.map.length / 2)
					+ 768;
			position.set(_x, _y);
		}

		public void update(double delta) {
			// STATE_HIT is the only case that does not assign _state here: hit() sets it and
			// returns it to STATE_WAIT when the knockback ends.
			switch (_state) {
			case STATE_WAIT:
				_state = waitInput();
				break;
			case STATE_MOVE_TO_RIGHT:
				_state = moveToRight();
				break;
			case STATE_MOVE_TO_LEFT:
				_state = moveToLeft();
				break;
			case STATE_MOVE_TO_UP:
				_state = moveToUp();
				break;
			case STATE_MOVE_TO_DOWN:
				_state = moveToDown();
				break;
			case STATE_MOVE_TO_DASH_RIGHT:
				_state = moveToDashRight();
				break;
			case STATE_MOVE_TO_DASH_LEFT:
				_state = moveToDashLeft();
				break;
			case STATE_MOVE_TO_DASH_UP:
				_state = moveToDashUp();
				break;
			case STATE_MOVE_TO_DASH_DOWN:
				_state = moveToDashDown();
				break;
			case STATE_HIT:
				hit(hitWay);
				break;
			}
			super.update(delta);
		}

		/**
		 * The dash checks come first on every wait frame, so a player exactly two tiles away in a
		 * straight line always leads to a dash attempt; a blocked dash returns to wait, and the
		 * same check runs on the next frame.
		 */
		private int waitInput() {
			// 入力
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// 動いていなければ
			if (moveCount == 0) {
				// プレイヤーが2マス右にいたら
				if ((_dx + 2 == game._player._dx) && (_dy == game._player._dy)) {
					return STATE_MOVE_TO_DASH_RIGHT;
				}
				// プレイヤーが2マス左にいたら
				else if ((_dx - 2 == game._player._dx)
						&& (_dy == game._player._dy)) {
					return STATE_MOVE_TO_DASH_LEFT;
				}
				// 2マス上にいたら
				else if ((_dy - 2 == game._player._dy)
						&& (_dx == game._player._dx)) {
					return STATE_MOVE_TO_DASH_UP;
				}
				// 2マス下にいたら
				else if ((_dy + 2 == game._player._dy)
						&& (_dx == game._player._dx)) {
					return STATE_MOVE_TO_DASH_DOWN;
				}
				// random(1, 5) gives a float from 1 up to but not including 5, so the cast yields
				// 1 to 4 (right, left, up, down) with equal chance; a blocked pick waits and rolls
				// again on the next frame.
				moveWay = (int) random(1, 5);
				if (moveWay == 1) {
					// The oni may enter tiles 0x02 to 0x10, one value more than the player, so a
					// walk can end on 0x10.
					if ((game._createMap.map[_dy][_dx + 1] > 1)
							&& (game._createMap.map[_dy][_dx + 1] < 0x11)) {
						nextState = STATE_MOVE_TO_RIGHT;
					} else {
						nextState = STATE_WAIT;
					}
				} else if (moveWay == 2) {
					if ((game._createMap.map[_dy][_dx - 1] > 1)
							&& (game._createMap.map[_dy][_dx - 1] < 0x11)) {
						nextState = STATE_MOVE_TO_LEFT;
					} else {
						nextState = STATE_WAIT;
					}
				} else if (moveWay == 3) {
					if ((game._createMap.map[_dy - 1][_dx] > 1)
							&& (game._createMap.map[_dy - 1][_dx] < 0x11)) {
						nextState = STATE_MOVE_TO_UP;
					} else {
						nextState = STATE_WAIT;
					}
				} else if (moveWay == 4) {
					if ((game._createMap.map[_dy + 1][_dx] > 1)
							&& (game._createMap.map[_dy + 1][_dx] < 0x11)) {
						nextState = STATE_MOVE_TO_DOWN;
					} else {
						nextState = STATE_WAIT;
					}
				}
			}
			return nextState;
		}

		private int moveToRight() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_RIGHT);

			// _x is recomputed from the start tile plus moveCount pixels, so at moveCount 128 the
			// sprite sits on the next tile's center; the following frame only moves _dx and
			// returns to wait, and _x stays there.
			if (moveCount <= WIDTH) {
				_x = (_dx * WIDTH) + WIDTH / 2
						- CreateMap.WIDTH
						* (game._createMap.map[0].length / 2) + 512
						+ moveCount;
				moveCount++;
			} else {
				_dx++;
				nextState = STATE_WAIT;
				moveCount = 0;
			}
			position.x = _x;
			position.y = _y;
			return nextState;
		}

		private int moveToLeft() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_LEFT);

			// Mirror of moveToRight: x falls by one pixel per frame and _dx drops when the step
			// commits.
			if (moveCount <= WIDTH) {
				_x = (_dx * WIDTH) + WIDTH / 2
						- CreateMap.WIDTH
						* (game._createMap.map[0].length / 2) + 512
						- moveCount;
				moveCount++;
			} else {
				_dx--;
				nextState = STATE_WAIT;
				moveCount = 0;
			}
			position.x = _x;
			position.y = _y;
			return nextState;
		}

		private int moveToUp() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_UP);

			// Uses the row count: up means smaller rows and smaller y, committed by _dy--.
			if (moveCount <= WIDTH) {
				_y = (_dy * HEIGHT) + HEIGHT / 2
						- CreateMap.HEIGHT
						* (game._createMap.map.length / 2) + 768
						- moveCount;
				moveCount++;
			} else {
				_dy--;
				nextState = STATE_WAIT;
				moveCount = 0;
			}
			position.x = _x;
			position.y = _y;
			return nextState;
		}

		private int moveToDown() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_DOWN);

			// Same as moveToUp with y rising, committed by _dy++.
			if (moveCount <= WIDTH) {
				_y = (_dy * HEIGHT) + HEIGHT / 2
						- CreateMap.HEIGHT
						* (game._createMap.map.length / 2) + 768
						+ moveCount;
				moveCount++;
			} else {
				_dy++;
				nextState = STATE_WAIT;
				moveCount = 0;
			}
			position.x = _x;
			position.y = _y;
			return nextState;
		}

		private int moveToDashRight() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;

			// Both tiles of the path are tested again on every frame against the unchanged start
			// _dx, so each frame gives the same result; the accepted range is 0x02 to 0x0F, so a
			// dash never ends on 0x10.
			if (game._createMap.map[_dy][_dx + 1] < 0x02
					|| game._createMap.map[_dy][_dx + 1] > 0x0F) {
				nextState = STATE_WAIT;
				return nextState;
				// 次の次のマス目に壁があるか
			} else if (game._createMap.map[_dy][_dx + 2] < 0x02
					|| game._createMap.map[_dy][_dx + 2] > 0x0F) {
				nextState = STATE_WAIT;
				return nextState;
			} else {
				// ここでアニメーションの切替
				changeAnimation(ANIM_MOVE_TO_DASH_RIGHT);

				if (moveCount <= WIDTH) {
					// moveCount*2 covers 256 pixels, two tiles, in the same 129 frames a walk uses
					// for one tile.
					_x = (_dx * WIDTH) + WIDTH / 2
							- CreateMap.WIDTH
							* (game._createMap.map[0].length / 2) + 512
							+ moveCount * 2;
					moveCount++;
				} else {
					_dx += 2;
					nextState = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			}

			return nextState;
		}

		private int moveToDashLeft() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;

			// Mirror of moveToDashRight toward smaller columns.
			if (game._createMap.map[_dy][_dx - 1] < 0x02
					|| game._createMap.map[_dy][_dx - 1] > 0x0F) {
				nextState = STATE_WAIT;
				return nextState;
				// 次の次のマス目に壁があるか
			} else if (game._createMap.map[_dy][_dx - 2] < 0x02
					|| game._createMap.map[_dy][_dx - 2] > 0x0F) {
				nextState = STATE_WAIT;
				return nextState;
			} else {
				// ここでアニメーションの切替
				changeAnimation(ANIM_MOVE_TO_DASH_LEFT);

				if (moveCount <= WIDTH) {
					_x = (_dx * WIDTH) + WIDTH / 2
							- CreateMap.WIDTH
							* (game._createMap.map[0].length / 2) + 512
							- moveCount * 2;
					moveCount++;
				} else {
					_dx -= 2;
					nextState = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			}

			return nextState;
		}

		private int moveToDashUp() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;

			// Vertical version: rows _dy-1 and _dy-2 must both accept the oni.
			if (game._createMap.map[_dy - 1][_dx] < 0x02
					|| game._createMap.map[_dy - 1][_dx] > 0x0F) {
				nextState = STATE_WAIT;
				return nextState;
			} else if (game._createMap.map[_dy - 2][_dx] < 0x02
					|| game._createMap.map[_dy - 2][_dx] > 0x0F) {
				nextState = STATE_WAIT;
				return nextState;
			} else {
				// ここでアニメーションの切替
				changeAnimation(ANIM_MOVE_TO_DASH_UP);

				if (moveCount <= WIDTH) {
					_y = (_dy * HEIGHT) + HEIGHT / 2
							- CreateMap.HEIGHT
							* (game._createMap.map.length / 2) + 768
							- moveCount * 2;
					moveCount++;
				} else {
					_dy -= 2;
					nextState = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			}

			return nextState;
		}

		private int moveToDashDown() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;

			// Rows _dy+1 and _dy+2 must both accept the oni before the downward dash moves.
			if (game._createMap.map[_dy + 1][_dx] < 0x02
					|| game._createMap.map[_dy + 1][_dx] > 0x0F) {
				nextState = STATE_WAIT;
				return nextState;
			} else if (game._createMap.map[_dy + 2][_dx] < 0x02
					|| game._createMap.map[_dy + 2][_dx] > 0x0F) {
				nextState = STATE_WAIT;
				return nextState;
			} else {
				// ここでアニメーションの切替
				changeAnimation(ANIM_MOVE_TO_DASH_DOWN);

				if (moveCount <= WIDTH) {
					_y = (_dy * HEIGHT) + HEIGHT / 2
							- CreateMap.HEIGHT
							* (game._createMap.map.length / 2) + 768
							+ moveCount * 2;
					moveCount++;
				} else {
					_dy += 2;
					nextState = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			}

			return nextState;
		}

		// directionは当たった豆の進行方向（BeansのmoveWay）
		public void hit(int direction) {
			// The bean calls hit() once, then update() calls it in STATE_HIT, so the oni's own
			// movement stops while in it. Each hit() call advances the knockback by one frame.
			MyGame game = (MyGame) _parent;
			// The oni is pushed two tiles the same way the bean travels: 0 up, 1 and 4 down, 2
			// right, 3 left.
			int sx = (direction == 2) ? 1 : (direction == 3) ? -1 : 0;
			int sy = (direction == 0) ? -1 : (direction == 1 || direction == 4) ? 1 : 0;
			// 押し戻される2マスに鬼が通れないマスがあれば押し戻さない
			if (moveCount == 0
					&& (game._createMap.map[_dy + sy][_dx + sx] < 0x02
					|| game._createMap.map[_dy + sy][_dx + sx] > 0x10
					|| game._createMap.map[_dy + sy * 2][_dx + sx * 2] < 0x02
					|| game._createMap.map[_dy + sy * 2][_dx + sx * 2] > 0x10)) {
				// Only the first call of a knockback tests the path, since Beans zeroes moveCount
				// just before calling; both target tiles must be 0x02 to 0x10, and a blocked push
				// leaves _state as it was.
				return;
			}
			// Set again on every call, so update() keeps calling hit() with the same direction
			// until the step commits.
			_state = STATE_HIT;
			hitWay = direction;
			// Each branch repeats a dash step: 256 pixels over 129 frames, then a two-tile commit
			// and STATE_WAIT.
			if (direction == 1) {
				changeAnimation(ANIM_MOVE_TO_DASH_DOWN);
				if (moveCount <= WIDTH) {
					_y = (_dy * HEIGHT) + HEIGHT / 2
							- CreateMap.HEIGHT
							* (game._createMap.map.length / 2) + 768
							+ moveCount * 2;
					moveCount++;
				} else {
					_dy += 2;
					_state = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			} else if (direction == 0) {
				changeAnimation(ANIM_MOVE_TO_DASH_UP);
				if (moveCount <= WIDTH) {
					_y = (_dy * HEIGHT) + HEIGHT / 2
							- CreateMap.HEIGHT
							* (game._createMap.map.length / 2) + 768
							- moveCount * 2;
					moveCount++;
				} else {
					_dy -= 2;
					_state = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			} else if (direction == 2) {
				changeAnimation(ANIM_MOVE_TO_DASH_RIGHT);
				if (moveCount <= WIDTH) {
					_x = (_dx * WIDTH) + WIDTH / 2
							- CreateMap.WIDTH
							* (game._createMap.map[0].length / 2) + 512
							+ moveCount * 2;
					moveCount++;
				} else {
					_dx += 2;
					_state = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			} else if (direction == 3) {
				changeAnimation(ANIM_MOVE_TO_DASH_LEFT);
				if (moveCount <= WIDTH) {
					_x = (_dx * WIDTH) + WIDTH / 2
							- CreateMap.WIDTH
							* (game._createMap.map[0].length / 2) + 512
							- moveCount * 2;
					moveCount++;
				} else {
					_dx -= 2;
					_state = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			} else if (direction == 4) {
				changeAnimation(ANIM_MOVE_TO_DASH_UP);
				if (moveCount <= WIDTH) {
					_y = (_dy * HEIGHT) + HEIGHT / 2
							- CreateMap.HEIGHT
							* (game._createMap.map.length / 2) + 768
							+ moveCount * 2;
					moveCount++;
				} else {
					_dy += 2;
					_state = STATE_WAIT;
					moveCount = 0;
				}
				position.x = _x;
				position.y = _y;
			}
		}
	}

	/**
	 * The player turns the shared key flags into one-tile walks and bean throws; like the oni it
	 * moves one pixel per frame, updates _dx and _dy only when a step ends, and keeps the last
	 * walk direction for throws.
	 */
	class Player extends BaseCharacter {

		public final static int STATE_WAIT = 0;
		public final static int STATE_MOVE_TO_RIGHT = 1;
		public final static int STATE_MOVE_TO_LEFT = 2;
		public final static int STATE_MOVE_TO_UP = 3;
		public final static int STATE_MOVE_TO_DOWN = 4;
		public final static int STATE_MOVE_TO_URIGHT = 5;
		public final static int STATE_MOVE_TO_ULEFT = 6;
		public final static int STATE_MOVE_TO_DRIGHT = 7;
		public final static int STATE_MOVE_TO_DLEFT = 8;
		public final static int STATE_THROW = 9;

		/**
		 * Rows of the 8-column player sheet, each played as frames 8n to 8n+7.
		 */
		public final static int ANIM_MOVE_TO_LEFT = 2;
		public final static int ANIM_MOVE_TO_RIGHT = 3;
		public final static int ANIM_MOVE_TO_UP = 0;
		public final static int ANIM_MOVE_TO_DOWN = 1;

		/**
		 * Throws made this game, and also the next free index into MyGame.beans; reaching
		 * MAX_BEANS ends the game.
		 */
		public int beansCount = 0;

		private int moveCount;
		/**
		 * Last walk direction: 0 down, 1 right, 2 left, 3 up; it starts at 0, so a throw before
		 * any step goes down.
		 */
		public int direction = 0;
		private int speed = 3;

		private int _state;
		private int _dx;
		private int _dy;
		private float _x;
		private float _y;
		public final static int WIDTH = 128;
		public final static int HEIGHT = 128;
		private final int IMAGE_WIDTH = 4;
		private final int IMAGE_HEIGHT = 6;

		public Player(Game game) {
			super(game, "player.png", 8, 4);
			_state = STATE_WAIT;
			moveCount = 0;
		}

		public void initialize(int dx, int dy) {
			MyGame game = (MyGame) _parent;
			_dx = dx;
			_dy = dy;
			_x = (_dx * CreateMap.WIDTH) + CreateMap.WIDTH / 2
					- CreateMap.WIDTH * (game._createMap.map[0].length / 2)
					+ 512;
			_y = (_dy * CreateMap.HEIGHT) + CreateMap.HEIGHT / 2
					- CreateMap.HEIGHT * (game._createMap.map.length / 2)
					+ 768;
			position.set(_x, _y);
		}

		public void update(double delta) {
			// Input is read only in STATE_WAIT, so a walk cannot be interrupted and a new key
			// takes effect after the current step's 130 frames.
			switch (_state) {
			case STATE_WAIT:
				_state = waitInput();
				break;
			case STATE_MOVE_TO_RIGHT:
				_state = moveToRight();
				break;
			case STATE_MOVE_TO_LEFT:
				_state = moveToLeft();
				break;
			case STATE_MOVE_TO_UP:
				_state = moveToUp();
				break;
			case STATE_MOVE_TO_DOWN:
				_state = moveToDown();
				break;
			case STATE_THROW:
				_state = throwBeans();
			}
			super.update(delta);
		}

		private int waitInput() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_DOWN);

			// Keys are tested in a fixed order, right, left, up, down, then space, so with several
			// held the first one wins and space counts only when no direction key is down; the
			// player may enter only tiles 0x02 to 0x0F.
			if (KEY_RIGHT == true) {
				// 次のマス目が通路である場合
				if (game._createMap.map[_dy][_dx + 1] >= 0x02
						&& game._createMap.map[_dy][_dx + 1] <= 0x0F) {
					nextState = STATE_MOVE_TO_RIGHT;
				} else {
					nextState = STATE_WAIT;
				}
			} else if (KEY_LEFT == true) {
				// 次のマス目が通路である場合
				if (game._createMap.map[_dy][_dx - 1] >= 0x02
						&& game._createMap.map[_dy][_dx - 1] <= 0x0F) {
					nextState = STATE_MOVE_TO_LEFT;
				} else {
					nextState = STATE_WAIT;
				}
			} else if (KEY_UP == true) {
				// 次のマス目が通路である場合
				if (game._createMap.map[_dy - 1][_dx] >= 0x02
						&& game._createMap.map[_dy - 1][_dx] <= 0x0F) {
					nextState = STATE_MOVE_TO_UP;
				} else {
					nextState = STATE_WAIT;
				}
			} else if (KEY_DOWN == true) {
				// 次のマス目が通路である場合
				if (game._createMap.map[_dy + 1][_dx] >= 0x02
						&& game._createMap.map[_dy + 1][_dx] <= 0x0F) {
					nextState = STATE_MOVE_TO_DOWN;
				} else {
					nextState = STATE_WAIT;
				}
			} else if (KEY_SPACE == true) {
				nextState = STATE_THROW;
			}
			return nextState;
		}

		private int moveToRight() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_RIGHT);

			if (moveCount <= CreateMap.WIDTH) {
				_x = (_dx * CreateMap.WIDTH) + CreateMap.WIDTH / 2
						- CreateMap.WIDTH
						* (game._createMap.map[0].length / 2) + 512
						+ moveCount;
				moveCount++;
			} else {
				_dx++;
				nextState = STATE_WAIT;
				moveCount = 0;
			}
			// Set on every frame of the step, so the new facing holds as soon as the step starts.
			direction = 1;
			position.x = _x;
			position.y = _y;
			return nextState;
		}

		private int moveToLeft() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_LEFT);

			if (moveCount <= CreateMap.WIDTH) {
				_x = (_dx * CreateMap.WIDTH) + CreateMap.WIDTH / 2
						- CreateMap.WIDTH
						* (game._createMap.map[0].length / 2) + 512
						- moveCount;
				moveCount++;
			} else {
				_dx--;
				nextState = STATE_WAIT;
				moveCount = 0;
			}
			direction = 2;
			position.x = _x;
			position.y = _y;
			return nextState;
		}

		private int moveToUp() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_UP);

			if (moveCount <= CreateMap.HEIGHT) {
				_y = (_dy * CreateMap.HEIGHT) + CreateMap.HEIGHT / 2
						- CreateMap.HEIGHT
						* (game._createMap.map.length / 2) + 768
						- moveCount;
				moveCount++;
			} else {
				_dy--;
				nextState = STATE_WAIT;
				moveCount = 0;
			}
			direction = 3;
			position.x = _x;
			position.y = _y;
			return nextState;
		}

		private int moveToDown() {
			int nextState = _state;
			MyGame game = (MyGame) _parent;
			// ここでアニメーションの切替
			changeAnimation(ANIM_MOVE_TO_DOWN);

			if (moveCount <= CreateMap.HEIGHT) {
				_y = (_dy * CreateMap.HEIGHT) + CreateMap.HEIGHT / 2
						- CreateMap.HEIGHT
						* (game._createMap.map.length / 2) + 768
						+ moveCount;
				moveCount++;
			} else {
				_dy++;
				nextState = STATE_WAIT;
				moveCount = 0;
			}
			direction = 0;
			position.x = _x;
			position.y = _y;
			return nextState;
		}

		/**
		 * Always returns to wait after one frame; with beansFlag false, because a bean is still
		 * flying, nothing is thrown, but holding space enters this state again until the flag
		 * returns.
		 */
		private int throwBeans() {
			MyGame game = (MyGame) _parent;
			// 銃弾の最大数が30個までで、弾が発射されていないか
			if (beansCount <= MyGame.MAX_BEANS && game.beansFlag) {
				// 向きに応じて豆の進行方向（moveWay）を決める
				switch (direction) {
				case 0:
					// Row comes first, then column. Facing maps to bean direction: down 0 to 4,
					// right 1 to 2, left 2 to 3, up 3 to 0; case 4 gives 1, also downward.
					game.beans[beansCount].initialize(_dy, _dx, 4);
					break;
				case 1:
					game.beans[beansCount].initialize(_dy, _dx, 2);
					break;
				case 2:
					game.beans[beansCount].initialize(_dy, _dx, 3);
					break;
				case 3:
					game.beans[beansCount].initialize(_dy, _dx, 0);
					break;
				case 4:
					game.beans[beansCount].initialize(_dy, _dx, 1);
					break;
				default:
					println("default");
					break;
				}
				// Counts throws, not hits: the thirtieth throw ends the game through game().
				beansCount++;
				throwSound();
				game.beansFlag = false;
			}
			return STATE_WAIT;
		}
	}

	/**
	 * Loads the maze from map.csv into map[row][column] and cuts mapImage.jpg into 128-pixel
	 * tiles; each map value is used directly as the tile index when drawing.
	 */
	class CreateMap {
		// タイル画像
		private PImage mapChip;
		// 各マップチップ用のImageオブジェクト配列
		private PImage[] mapChips;

		private String[] lines;

		// mapの配列
		private int[][] map;
		private int[][] provisionalMap;

		// マップデータの縦の長さ
		private final int MAP_HIGHT_LENGTH;
		// マップの横のマスの数
		private int mapWidth;
		// プレイヤーのマス座標x
		private int playerX;
		// プレイヤーのマス座標y
		private int playerY;

		// マップの最大サイズ
		private final int MAX_WIDTH;
		private final int MAX_HEIGHT;

		public final static int WIDTH = 128;
		public final static int HEIGHT = 128;
		private final int IMAGE_WIDTH;
		private final int IMAGE_HEIGHT;

		public CreateMap() {
			mapChip = loadImage("mapImage.jpg");
			// 24 slots for the 4 by 6 tile grid cut in initialize(), so map values must be 0 to
			// 23.
			mapChips = new PImage[24];

			MAP_HIGHT_LENGTH = 10;
			MAX_WIDTH = 8;
			MAX_HEIGHT = 6;
			IMAGE_WIDTH = 4;
			IMAGE_HEIGHT = 6;
		}

		protected void initialize() {
			// 迷路の制作と描画
			lines = loadStrings("map.csv");
			// The column count comes from the first line; each later line needs at least that many
			// comma-separated values, and values beyond it are ignored.
			int numColumns = lines[0].split(",").length;
			map = new int[lines.length][numColumns];
			for (int i = 0; i < lines.length; i++) {
				String[] s = lines[i].split(",");
				for (int j = 0; j < numColumns; j++) {
					map[i][j] = parseInt(s[j]);
				}
			}
			// 2次元配列から1次元配列に入れる処理
			for (int i = 0; i < IMAGE_HEIGHT; i++) {
				for (int j = 0; j < IMAGE_WIDTH; j++) {
					// Tiles are numbered row by row: index i*4 + j is the tile in sheet column j,
					// row i, so value 6 is column index 2 of row index 1.
					mapChips[i * IMAGE_WIDTH + j] = mapChip.get(j * WIDTH, i
							* HEIGHT, WIDTH, HEIGHT);
				}
			}
		}

		protected void update() {
		}

		/**
		 * Runs inside game()'s translated matrix; tile (row i, column j) is centered where the
		 * characters' initialize() formulas put a character on that tile.
		 */
		public void drawMapChip() {
			// 迷路の描画配列
			for (int i = 0; i < map.length; i++) {
				for (int j = 0; j < map[0].length; j++) {
					image(mapChips[map[i][j]], WIDTH / 2 - WIDTH
							* (map[0].length / 2) + 512 + j * WIDTH,
							HEIGHT / 2 - HEIGHT * (map.length / 2) + 768
									+ i * HEIGHT);
				}
			}
		}
	}

	/**
	 * A thrown bean flies one tile, 128 pixels at one pixel per frame, from the thrower's tile
	 * center, and knocks the oni back on its first overlap.
	 */
	class Beans extends BaseCharacter {

		int _dx;
		int _dy;
		/**
		 * Unlike the characters' floats these are ints; only the axis of travel is recomputed each
		 * frame, and the other keeps the start tile's center.
		 */
		int _x;
		int _y;
		boolean _alive;
		int count;
		/**
		 * Set to 0 only by the constructor, which holds because each Beans object is thrown at
		 * most once per game.
		 */
		int moveCount;
		int moveWay;

		public final static int WIDTH = 128;
		public final static int HEIGHT = 128;
		private final int IMAGE_WIDTH = 4;
		private final int IMAGE_HEIGHT = 6;

		public Beans(Game game) {
			super(game, "beans.png", 5, 4);
			_alive = false;
			count = 0;
			moveCount = 0;
		}

		public void update(double delta) {
			MyGame game = (MyGame) _parent;
			// Dead beans skip everything, including the sprite draw, so beans not yet thrown never
			// appear.
			if (_alive) {
				if (moveCount <= CreateMap.WIDTH) {
					// moveWay 0 goes up, 1 and 4 down, 2 right, 3 left, the same directions
					// Oni.hit() uses for the knockback.
					if (moveWay == 0) {
						_y = (_dy * CreateMap.HEIGHT) + CreateMap.HEIGHT / 2
								- CreateMap.HEIGHT
								* (game._createMap.map.length / 2) + 768
								- moveCount;
					} else if (moveWay == 1) {
						_y = (_dy * CreateMap.HEIGHT) + CreateMap.HEIGHT / 2
								- CreateMap.HEIGHT
								* (game._createMap.map.length / 2) + 768
								+ moveCount;
					} else if (moveWay == 2) {
						_x = (_dx * CreateMap.WIDTH) + CreateMap.WIDTH / 2
								- CreateMap.WIDTH
								* (game._createMap.map[0].length / 2)
								+ 512 + moveCount;
					}
					else if (moveWay == 3) {
						_x = (_dx * CreateMap.WIDTH) + CreateMap.WIDTH / 2
								- CreateMap.WIDTH
								* (game._createMap.map[0].length / 2)
								+ 512 - moveCount;
					} else if (moveWay == 4) {
						_y = (_dy * CreateMap.HEIGHT) + CreateMap.HEIGHT / 2
								- CreateMap.HEIGHT
								* (game._createMap.map.length / 2) + 768
								+ moveCount;
					}
					moveCount++;
					// 鬼と銃弾の当たり判定
					// beansFlag is still false on this bean's first overlapping frame only, so the
					// bean starts one knockback.
					if (hitTest(game._oni, 50) && !game.beansFlag) {
						// Zeroing the oni's moveCount makes hit() run its path check and start the
						// knockback from the oni's current tile indices.
						game._oni.moveCount = 0;
						game._oni.hit(moveWay);
						hitSound();
						// The bean keeps flying to the end of its tile, but it does not hit again
						// while the flag stays true, and the player may throw the next bean.
						game.beansFlag = true;
					}
				} else {
					// Range spent: the bean stops updating and drawing, and a new throw is
					// allowed.
					_alive = false;
					game.beansFlag = true;
				}
				position.x = _x;
				position.y = _y;
				super.update(delta);
			}
		}

		/**
		 * Puts the bean on the center of tile (dx, dy) and arms it; beans update after the player
		 * in game(), so the first flight step runs later in the same frame.
		 */
		public void initialize(int dy, int dx, int moveWay) {
			MyGame game = (MyGame) _parent;
			this.moveWay = moveWay;
			_dy = dy;
			_dx = dx;
			_x = (_dx * CreateMap.WIDTH) + CreateMap.WIDTH / 2
					- CreateMap.WIDTH * (game._createMap.map[0].length / 2)
					+ 512;
			_y = (_dy * CreateMap.HEIGHT) + CreateMap.HEIGHT / 2
					- CreateMap.HEIGHT * (game._createMap.map.length / 2)
					+ 768;
			position.set(_x, _y);
			_alive = true;
		}

	}

	/*
	 * 親クラス
	 */
	class Game {
		/**
		 * True until a subclass's initialize() reaches Game.initialize(); while it holds, run()
		 * calls initialize() in place of update().
		 */
		private boolean _firstTime;
		public PApplet applet;
		private StopWatch _timer;
		public double delta;

		Game(PApplet applet) {
			this.applet = applet;
			_firstTime = true;
			_timer = new StopWatch();
		}

		protected void initialize() {
			_firstTime = false;
		}

		protected void update() {

		}

		protected void run() {
			if (_firstTime) {
				initialize();
			} else {
				update();
			}
			// Read after the frame's work, so each frame's sprite updates use the time measured
			// around the previous one; the first, initializing call reads it too.
			delta = _timer.getElapsedTime();
		}
	}

	/**
	 * Wraps one Sprite cut into cols by rows frames; subclasses set position and then call
	 * update() to draw the sprite there.
	 */
	class BaseCharacter {
		protected Game _parent;
		private Sprite _sprite;
		public Vector2D position;
		private int _cols;
		public int state;

		BaseCharacter(Game game, String imageName, int cols, int rows) {
			_parent = game;
			position = new Vector2D(0.0, 0.0);

			// 表示物の生成
			_sprite = new Sprite(_parent.applet, imageName, cols, rows, 0);
			_cols = cols;
			state = 0;
		}

		public boolean hitTest(BaseCharacter character, double radius) {
			// Circle test on centers: a bean hits the oni when their centers are closer than 50
			// pixels, strictly.
			if (position.distance(character.position) < radius)
				return true;
			else
				return false;
		}

		// 壁と自機の当たり判定
		public boolean hitTestWall(BaseCharacter character, PImage wall) {
			// Box overlap: the other character counts as 60 by 60 pixels around its center, and
			// this object as the wall image's size around its own; with a 128-wide wall at x 0, a
			// character at x 90 overlaps, since 60 < 64.
			if ((int) (character.position.x) - 30 < (int) (position.x)
					+ wall.width / 2
					&& (int) (character.position.y) - 30 < (int) (position.y)
							+ wall.height / 2
					&& (int) (character.position.x) + 30 > (int) (position.x)
							- wall.width / 2
					&& (int) (character.position.y) + 30 > (int) (position.y)
							- wall.height / 2) {
				return true;
			}
			return false;
		}

		public void update(double delta) {
			// Position must be set before this call; the sprite's frames advance by delta, while
			// movement is per frame.
			_sprite.setPos(position);
			// Spriteの更新
			_sprite.update(delta);
			_sprite.draw();
		}

		public void changeAnimation(int anim) {
			if ((anim >= _cols) || (anim < 0)) {
				// Plays row anim of the sheet: with 8 columns, anim 3 shows frames 24 to 31 with
				// interval 0.1.
				_sprite.setFrameSequence(_cols * anim, _cols * anim + _cols
						- 1, 0.1f);
			} else {
				_sprite.setFrameSequence(_cols * anim, _cols * anim + _cols - 1,
						0.1f);
			}
		}
	}

	public void titleSound() {
		// loop() repeats the title music without end; it is called on each return to the title.
		_titlePlayer.loop();
	}

	public void selectSound() {
		// rewind() moves the position back to the start right after play(), so each call plays the
		// clip from its beginning, even after an earlier play has run to its end.
		_selectPlayer.play();
		_selectPlayer.rewind();
	}

	public void throwSound() {
		// Plays once for each throw that uses up a bean.
		_throwPlayer.play();
		_throwPlayer.rewind();
	}
	public void hitSound() {
		// Plays once for each bean hit on the oni, whether or not the knockback moves it.
		_hitPlayer.play();
		_hitPlayer.rewind();
	}
	public void gameOverSound() {
		// Plays once, from game(), on the frame beansCount reaches 30.
		_gameOverPlayer.play();
		_gameOverPlayer.rewind();
	}
	static public void main(String[] args) {
		// Starts the sketch full-screen with Processing launch options; the last option is the
		// sketch class name, so it must match this class, and command-line arguments are added
		// after it.
		String[] processingArgs = { "--full-screen", "--bgcolor=#666666",
				"--stop-color=#cccccc", "Setubun" };
		if (args != null) {
			PApplet.main(PApplet.concat(processingArgs, args));
		} else {
			PApplet.main(processingArgs);
		}
	}

}
