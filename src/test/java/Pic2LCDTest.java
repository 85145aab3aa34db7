/*
 * Drives the Pic2LCD Swing window through its static fields and checks the bitmap code it writes.
 * Each test calls main first, then clicks buttons or posts field actions on the event thread and
 * reads the results back from the same static components and preferences. The load helper finds
 * the open dialog by polling the window list and approves a file in it. The last test calls the
 * static sizing and file helpers directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Pic2LCDTest {

	/**
	 * Created once before writePicture runs and deleted after the last test, so each test reads
	 * the same picture.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static File picture;

	// A 640x480 picture: a white disc on black with a black rectangle inside it
	@BeforeClass
	public static void writePicture() throws Exception {
		picture = folder.newFile("picture.png");
		BufferedImage src = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.WHITE);
		g.fillOval(80, 40, 480, 400);
		g.setColor(Color.BLACK);
		g.fillRect(250, 180, 140, 120);
		g.dispose();
		ImageIO.write(src, "png", picture);
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	// Clicks Load Image, selects the file in the open dialog and approves it; returns the folder
	// the dialog opened in
	static File load(File file) throws Exception {
		// The chooser is not returned by the click, so it is found below among the showing
		// windows.
		onEdt(() -> Pic2LCD.loadButton.doClick());
		JFileChooser fc = null;
		for (int i = 0; i < 100 && fc == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					fc = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		File dir = fc.getCurrentDirectory();
		JFileChooser chooser = fc;
		onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
		// An empty task waits until the events queued by the approval have run on the event
		// thread.
		onEdt(() -> {});
		return dir;
	}

	@Test
	public void startOpensWindow() {
		Pic2LCD.main(new String[0]);
		assertTrue(Pic2LCD.frame.isShowing());
		assertEquals("Pic2LCD ImageData", Pic2LCD.frame.getTitle());
		assertEquals("128", Pic2LCD.textWidth.getText());
		assertEquals("64", Pic2LCD.textHeight.getText());
	}

	@Test
	public void loadImageFitsPictureAndWritesCode() throws Exception {
		Pic2LCD.main(new String[0]);
		// Removing the saved path keeps the dialog's start folder from depending on earlier runs.
		Pic2LCD.prefs.remove(Pic2LCD.PREF_NAME_filepath);
		load(new File(folder.getRoot(), "picture"));
		// 640x480 is scaled by 256/640 = 0.4, which gives 256x192.
		assertEquals("256", Pic2LCD.textWidth.getText());
		assertEquals("192", Pic2LCD.textHeight.getText());
		assertEquals(picture.getAbsolutePath(), Pic2LCD.prefs.get(Pic2LCD.PREF_NAME_filepath, null));
		String code = Pic2LCD.textArea.getText();
		assertTrue(code.startsWith("static const unsigned char PROGMEM picture[] = {\n\n"));
		assertTrue(code.contains(" };\n\ndisplay.clearDisplay();\ndisplay.drawBitmap(0, 0, picture, 256, 192, 1);\ndisplay.display();\n"));
		// The bytes lie between the blank line after the opening brace and the closing " };".
		String body = code.substring(code.indexOf("{\n\n") + 3, code.indexOf(" };"));
		String[] rows = body.split(",\n");
		assertEquals(192, rows.length);
		// Each row holds 32 bytes of 8 bits, so 256 pixels per row.
		for (String row : rows) assertTrue(row, row.matches("B[01]{8}(, B[01]{8}){31}"));
		// The preview is black and white, and each bit of the code is its pixel
		BufferedImage shown = (BufferedImage) ((ImageIcon) Pic2LCD.image.getIcon()).getImage();
		// Removing every character but 0 and 1 leaves one bit per pixel in row order, the first
		// bit of each byte being the leftmost pixel.
		String bits = body.replaceAll("[^01]", "");
		for (int y = 0; y < 192; y++) {
			for (int x = 0; x < 256; x++) {
				// The mask drops the alpha byte so that only the colour is compared.
				int rgb = shown.getRGB(x, y) & 0xffffff;
				assertTrue(rgb == 0 || rgb == 0xffffff);
				assertEquals(rgb == 0 ? '0' : '1', bits.charAt(y * 256 + x));
			}
		}
		// The next dialog opens where the last picture was
		assertEquals(folder.getRoot().getCanonicalFile(), load(picture).getCanonicalFile());
	}

	@Test
	public void typedSizeRendersAgainRoundedDownToEight() throws Exception {
		Pic2LCD.main(new String[0]);
		load(picture);
		// 70 is rounded down to 64, the next multiple of 8.
		onEdt(() -> { Pic2LCD.textWidth.setText("70"); Pic2LCD.textWidth.postActionEvent(); });
		assertEquals("64", Pic2LCD.textWidth.getText());
		assertTrue(Pic2LCD.textArea.getText().contains("display.drawBitmap(0, 0, picture, 64, 192, 1);"));
		onEdt(() -> { Pic2LCD.textHeight.setText("100"); Pic2LCD.textHeight.postActionEvent(); });
		// 100 is rounded down to 96.
		assertEquals("96", Pic2LCD.textHeight.getText());
		String code = Pic2LCD.textArea.getText();
		assertTrue(code.contains("display.drawBitmap(0, 0, picture, 64, 96, 1);"));
		// Below 8 the size is refused: the code and the other field stay
		onEdt(() -> { Pic2LCD.textWidth.setText("5"); Pic2LCD.textWidth.postActionEvent(); });
		assertEquals(code, Pic2LCD.textArea.getText());
		assertEquals("96", Pic2LCD.textHeight.getText());
	}

	@Test
	public void copyPutsCodeOnClipboard() throws Exception {
		Pic2LCD.main(new String[0]);
		load(picture);
		onEdt(() -> Pic2LCD.clipboardButton.doClick());
		onEdt(() -> {});
		assertTrue(Pic2LCD.textArea.getText().startsWith("static const unsigned char PROGMEM"));
		assertEquals(Pic2LCD.textArea.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void newSizeAndFileFallbackRules() {
		// 300x100 fits a width of 256; 100 × 256/300 ≈ 85 is rounded down to 80.
		assertArrayEquals(new int[]{256, 80}, Pic2LCD.getNewSize(300, 100));
		assertArrayEquals(new int[]{80, 256}, Pic2LCD.getNewSize(100, 300));
		// 205 is rounded down to 200 and 100 to 96.
		assertArrayEquals(new int[]{200, 96}, Pic2LCD.getNewSize(205, 100));
		File missing = new File(folder.getRoot(), "missing");
		// A name with no matching file is returned as the same object.
		assertSame(missing, Pic2LCD.getFile(missing));
	}
}
