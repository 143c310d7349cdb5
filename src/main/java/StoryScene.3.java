import javax.microedition.lcdui.Image;

/**
 * 故事场景管理器
 * 负责游戏中对话剧情的展示
 * 根据当前关卡显示相应的剧情对话
 */
public final class StoryScene implements Runnable {
	// 游戏画布引用
	public static GameCanvas canvas;
	// 对话框菜单
	public static BattleMenu dialog = null;
	public static Sprite firstSprite = null;
	// 背景精灵
	public static Sprite background = null;
	public static Sprite thirdSprite = null;
	public static Sprite fourthSprite = null;
	// 当前关卡
	public static int currentLevel = 0;

	/**
	 * 播放剧情
	 * 根据不同关卡显示相应的剧情内容
	 */
	public final void playStory() {
		// Any exception, such as a portrait that cannot be loaded, ends the scene at that point.
		// It is only printed and the method returns normally, so the caller cannot tell a
		// cut-short scene from a complete one.
		try {
			Image head1, head2, head3;

			head1 = null;
			head2 = null;
			head3 = null;

			// 固定对话框位置和大小
			DialogBounds rect = new DialogBounds(35, 161, 140, 50,
					0xFFFFFF, 0, 0, 0);

			// 清屏
			canvas.fillScreen(0);

			// 绘制背景
			background.draw(GameCanvas.graphics, 0, GameCanvas.gameLevel + GameCanvas.gameCount);

			// 根据当前关卡显示相应的对话
			if (currentLevel == 0) {
				// 第一幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				// A scene loads all its portraits before showing its first line, so a load failure
				// shows no dialog at all, only the background already drawn.
				head2 = Image.createImage("/head_paldin.png");
				// Both portrait slots are emptied so the opening narration appears with no
				// speaker.
				BattleMenu.headImage = null;
				BattleMenu.altHeadImage = null;

				dialog.show(rect,"在遥远的艾泽拉斯大陆，人类建立了高度文明的联盟洛丹伦，某日的黄昏，一只乌鸦飞进联盟的议会大厅，在众目睽睽下，乌鸦化成为一个老者，老者大声的预言末日将临，却被国王呵斥，赶出了议会厅，不久，洛丹伦北部有小股盗贼发生叛乱，谁也没有想到，这就是灾难的开始...", 0);

				// altHeadImage stays empty for the rest of this scene; only headImage changes from
				// line to line.
				BattleMenu.altHeadImage = null;
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：欢迎，阿尔萨斯王子，我和我的手下为你的到来感到荣耀。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：不必拘于礼节，乌瑟尔，我还不是国王，真高兴见到你。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：我也是，小伙子，很高兴国王能派你来协助我。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我的父亲还是希望你的经验和耐心能影响我。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：每个父亲都有梦想的权力，不是么？", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我的哨兵传来消息，菲迪亚的乱民叛军正在集结，准备攻击安多哈尔城。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：菲迪亚盗贼没有这么大的胆子，敢于公然叛乱，我所怀疑后面有更大的阴谋。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：那么我们现在该做些什么？", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：他们也不会放过斯坦博立德这个小镇，据我所知小镇几乎没有任何的防御力量。我要立刻前往前线，把防御这里的事物交给你没有问题么？",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：不用担心我，乌瑟尔。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：一旦你消灭了来进犯的菲迪亚叛军，就来与我汇合。", 0);
			} else if (currentLevel == 1) {
				// 第二幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("head_paldin.png");
				BattleMenu.headImage = head2;

				dialog.show(rect,
						"乌瑟尔：你很准时啊，年轻人。我已经请我的老朋友穆拉丁铜须去谈判，但传来消息，穆拉丁和他的矮人部队被叛军扣押了。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：乌瑟尔，让我去把叛军杀个干干净净", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：阿尔萨斯王子，你记住，我们是圣骑士，永远不要让复仇蒙蔽了双眼，如果我们的激情转化为嗜血的话，那么我们和野兽就没有区别了。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：是的乌瑟尔。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：既然你领会到这一点，那么你去援助穆拉丁吧。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：太好了，我不会让你失望的", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "乌瑟尔：那么你去吧，孩子。", 0);
				BattleMenu.headImage = head1;
				// A single-space line keeps Arthas's portrait on screen with no text before the
				// scene ends.
				dialog.show(rect, " ", 0);

			} else if (currentLevel == 2) {
				// 第三幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_jaina.png");
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：吉安娜，是你？", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：乌瑟尔大人觉得这次叛乱有些蹊跷，并且在叛乱的同时，北方爆发前所未见的瘟疫，所以派我带来火炮手协助你调查。",
						0);

				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：根据我的调查，有一个神秘的教派在暗中操纵叛军，教派的大本营就在前面的山坳里。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "吉安娜：和我的消息显示的一样。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：那我们还等什么？", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：很久没有王子护送我去什么地方了。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect, "阿尔萨斯：很荣幸。", 0);
			} else if (currentLevel == 3) {
				// 第四幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_jaina.png");
				head3 = Image.createImage("/head_ks.png");
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：果然在这里，但那些生物，他们，他们不是活人，是亡灵。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：还等什么，进攻，看他们到底玩什么把戏。", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"克尔苏伽德：你们好，孩子们，我是克尔苏伽德，我给你们一个警告，年轻人，安静的离开，你们的好奇心会把你们引向死亡。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：战乱以及瘟疫都是你引起的？", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"克尔苏伽德：我是诅咒教派的主人，我命令诅咒教派传播了瘟疫，控制了菲迪亚叛民，但我不是首脑。我为伟大的恐惧魔王，梅尔甘尼斯服务，他会净化这片大陆，建立新的秩序。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：净化和瘟疫有什么关系？", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"克尔苏伽德：想知道确切的证据，去诺森德去找伟大的恐惧魔王吧。我既然被你们盯上，自然有必死的觉悟。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：那么你去死吧，杀死你一切都会好起来。", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"克尔苏伽德：天真，我的死亡不会给计划带来任何变化，亡灵天灾的侵袭开始了。",
						0);
			} else if (currentLevel == 4) {
				// 第五幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_jaina.png");
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：我们已经消灭了诅咒教派，为什么着急赶路。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：王国东部的重镇安多哈尔，离安道尔太近，我怕他们把瘟疫带到这里，我要叫他们提早防范。",
						0);

				BattleMenu.headImage = head2;
				dialog.show(rect,
						"吉安娜：阿尔萨斯，你看，亡灵部队正在攻打安多哈尔。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：用传送术把我送进城去，你快走。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "吉安娜：不，你会死去的。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：快走，吉安娜，去通知乌瑟尔，我们一秒钟都不能浪费。",
						0);
			} else if (currentLevel == 5) {
				// 第六幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_paldin.png");
				head3 = Image.createImage("/head_jaina.png");
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：你能和我前来，很好，乌瑟尔。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：注意你的语气，虽然你是王子，但作为圣骑士，我还是你的长辈。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：有很多事情你还不知道，作为王国最大的城市，整个斯坦索姆都已经被瘟疫感染了。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "乌瑟尔：什么？为什么会这样。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：因为安道尔运来的粮食，瘟疫已经扩散，他们变成亡灵生物是早晚的事情。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "乌瑟尔：你想怎么做？", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：净化，整个斯坦索姆需要被净化，作为未来的国王，我命令你杀光斯坦索姆全部的居民。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：什么？现在你还不是国王，就算是国王，我也不会遵从这种命令的。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我会把你的行为视为为叛国。", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "乌瑟尔：叛国，你是不是疯了？", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：是么？我以继承权的名义剥夺你白银之手神圣骑士团团长的职务，并剥夺你圣骑士的称号。",
						0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"吉安娜：阿尔萨斯，你不能这样，不！", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"乌瑟尔：你刚刚跨过了一个危险的门槛。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：结束了，希望拯救大陆的人跟随我，其他人和乌瑟尔立刻从我眼前消失。",
						0);
				// No portrait assignment here: this line reuses head1 from the line before, so the
				// same speaker continues.
				dialog.show(rect, "阿尔萨斯：吉安娜，你也走么？", 0);
				BattleMenu.headImage = head3;
				dialog.show(rect,
						"吉安娜：对不起，阿尔萨斯王子，我不能看着你这么做。",
						0);
			} else if (currentLevel == 6) {
				// 第七幕的剧情
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_muradin.png");
				// Narration: the opening line of this scene has no portrait.
				BattleMenu.headImage = null;
				dialog.show(
						rect,
						"屠城之后，王子被愤怒所支配，他还记得克尔苏伽德所提到的幕后主使者，恐惧魔王梅尔甘尼斯，他带领着他的部队来到遥远的北方大陆，诺森德。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：这是一个被遗弃的大陆，甚至看不到阳光。",
						0);
				// Keeps head1 from the line before for a second line by the same speaker.
				dialog.show(rect,
						"阿尔萨斯：我们被偷袭了，快寻找掩体。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"穆拉丁：等等，你们不是亡灵族的人，是活人。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：天啊，是你么？穆拉丁铜须！", 0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"穆拉丁：孩子，没想到是你来解救我们。", 0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我甚至不知道你在这里。你遇到了什么麻烦？",
						0);

				BattleMenu.headImage = head2;
				dialog.show(rect,
						"穆拉丁：我们在这寻找传说中的符文之剑，霜之哀伤。传说中它拥有无穷的力量。我们越接近神剑亡灵族的人越多，两个月前，恐惧魔王梅尔甘尼斯带领着亡灵大军把我们包围在这里，我们快坚持不住了。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我一直追踪他来到这片陌生的大陆，放心，我会帮助你的。",
						0);

			} else if (currentLevel == 7) {
				head1 = Image.createImage("/head_arthers.png");
				head2 = Image.createImage("/head_muradin.png");
				head3 = Image.createImage("/head_malganis.png");
				BattleMenu.headImage = head3;
				dialog.show(
						rect,
						"梅尔干尼斯：黑暗之主说过你会来的，这里是你旅途的终点，孩子，在世界之脊，死亡将会将你末日的故事永远传唱。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect, "穆拉丁：情况很糟，我们被包围了。",
						0);
				BattleMenu.headImage = head1;
				dialog.show(rect,
						"阿尔萨斯：我们还有机会，只要我们取得霜之哀伤，借助它强大的力量，胜利的天平一定会向我们一方倾斜的。",
						0);
				BattleMenu.headImage = head2;
				dialog.show(rect,
						"穆拉丁：我有不祥的预感，但我会帮助你取得霜之哀伤。",
						0);
			}
			// Cleared after every scene so a later dialog does not keep the last speaker's
			// portrait. This also runs when currentLevel matches no branch, in which case only the
			// background is drawn. If an exception occurs mid-scene, this line is skipped and the
			// last portrait stays set.
			BattleMenu.headImage = null;
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

}
